/*
 * Stand-in for the OM SDK's script injector (see Omid.java): puts a script into an HTML document,
 * at the start of <head>, else after <html>, else in front of the whole markup.
 */
package com.iab.omid.library.renlarix;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class ScriptInjector {
    private static final Pattern HEAD = Pattern.compile("<head[^>]*>", Pattern.CASE_INSENSITIVE);
    private static final Pattern HTML = Pattern.compile("<html[^>]*>", Pattern.CASE_INSENSITIVE);

    public static String injectScriptContentIntoHtml(String scriptContent, String html) {
        String tag = "<script type=\"text/javascript\">" + scriptContent + "</script>";
        for (Pattern pattern : new Pattern[] {HEAD, HTML}) {
            Matcher matcher = pattern.matcher(html);
            if (matcher.find()) {
                return html.substring(0, matcher.end()) + tag + html.substring(matcher.end());
            }
        }
        return tag + html;
    }
}
