/*
 * Parses VAST XML with a pull parser into a VastAd. The main loop keeps a stack of open tag names
 * plus a set of accumulators. Text goes to a field chosen by its parent and grandparent tags, and
 * fields that belong to the linear creative are kept only inside the first Linear. A
 * Verification's fields are gathered, then added and cleared at its end tag.
 */
package com.renlarix.videoplayer

import android.util.Xml
import com.renlarix.videoplayer.model.OmidVerificationScript
import com.renlarix.videoplayer.model.VastDuration
import com.renlarix.videoplayer.model.VastLinear
import com.renlarix.videoplayer.model.VastMediaFile
import com.renlarix.videoplayer.model.VastOffset
import com.renlarix.videoplayer.model.VastTracking
import com.renlarix.videoplayer.model.VastTrackingEventType
import org.xmlpull.v1.XmlPullParser
import org.xmlpull.v1.XmlPullParserException

/**
 * The result of parse; linear is null when the document has no Linear element.
 */
internal class VastAd(
    val impressions: List<String>,
    val errorUrls: List<String>,
    val linear: VastLinear?,
    val verifications: List<OmidVerificationScript>,
)

/**
 * Reads the first inline ad of a VAST document: its impressions, error URLs, verifications and
 * first linear creative. Throws on markup that is not well-formed XML.
 */
internal object VastParser {
    fun parse(xml: String): VastAd {
        val parser = Xml.newPullParser()
        parser.setInput(xml.reader())
        // A stack of open element names; text is routed by its top two entries.
        val path = ArrayList<String>()
        val impressions = ArrayList<String>()
        val errorUrls = ArrayList<String>()
        val verifications = ArrayList<OmidVerificationScript>()
        val mediaFiles = ArrayList<VastMediaFile>()
        val trackings = ArrayList<VastTracking>()
        val clickTrackings = ArrayList<String>()
        // linearFound makes only the first Linear count, and inLinear is true only between that
        // Linear's tags.
        var linearFound = false
        var inLinear = false
        var duration: VastDuration? = null
        var skipOffset: VastOffset? = null
        var clickThrough: String? = null
        var adParameters: String? = null
        var vendor: String? = null
        var verificationUrl: String? = null
        var verificationParameters: String? = null
        var adsSeen = 0
        var stoppedEarly = false

        while (parser.next() != XmlPullParser.END_DOCUMENT) {
            when (parser.eventType) {
                XmlPullParser.START_TAG -> {
                    val name = parser.name
                    path.add(name)
                    // The second Ad start tag ends parsing with that tag still on the stack, which
                    // is why the unclosed-tag check below is skipped in that case.
                    if (name == "Ad" && ++adsSeen > 1) {
                        stoppedEarly = true
                        break
                    }
                    // Attributes are read at start tags. A MediaFile is added with a null url that
                    // the text after it fills in, and a non-numeric bitrate becomes null.
                    when (name) {
                        "Linear" -> if (!linearFound) {
                            linearFound = true
                            inLinear = true
                            // A skipoffset that does not parse becomes null instead of raising an
                            // error.
                            skipOffset = parser.getAttributeValue(null, "skipoffset")?.let(::parseOffset)
                        }
                        "Verification" -> vendor = parser.getAttributeValue(null, "vendor")
                        "MediaFile" -> if (inLinear) mediaFiles.add(
                            VastMediaFile(
                                url = null,
                                type = parser.getAttributeValue(null, "type"),
                                apiFramework = parser.getAttributeValue(null, "apiFramework"),
                                bitrate = parser.getAttributeValue(null, "bitrate")?.toIntOrNull(),
                            )
                        )
                        "Tracking" -> if (inLinear) {
                            val event = parser.getAttributeValue(null, "event")
                            // Events must equal an enum name exactly, so event="start" matches
                            // only a constant named start, and an unknown event is dropped.
                            val type = VastTrackingEventType.values().firstOrNull { it.name == event }
                            val offset = parser.getAttributeValue(null, "offset")?.let(::parseOffset)
                            // readText consumes the Tracking text and its end tag, so the END_TAG
                            // branch never sees this tag, and the stack entry is popped here
                            // instead.
                            val url = readText(parser)
                            path.removeAt(path.size - 1)
                            if (type != null && url.isNotEmpty()) trackings.add(VastTracking(type, url, offset))
                        }
                    }
                }
                XmlPullParser.TEXT, XmlPullParser.CDSECT -> {
                    val text = parser.text.trim()
                    // Whitespace between tags gives empty text; continue moves on to the next
                    // event.
                    if (text.isEmpty()) continue
                    val parent = path.lastOrNull()
                    // Null when the text's parent is at the root.
                    val grandParent = path.getOrNull(path.size - 2)
                    // Order matters. The first four rules apply anywhere in the document, though
                    // Error counts only directly under InLine. The !inLinear rule then stops every
                    // later rule outside the first Linear.
                    when {
                        parent == "Impression" -> impressions.add(text)
                        parent == "Error" && grandParent == "InLine" -> errorUrls.add(text)
                        parent == "JavaScriptResource" && grandParent == "Verification" -> verificationUrl = text
                        // VerificationParameters is taken wherever it appears and kept until the
                        // next Verification end tag.
                        parent == "VerificationParameters" -> verificationParameters = text
                        !inLinear -> Unit
                        // Text that cannot be parsed leaves the duration null; 00:00:30.5 gives
                        // 30500 ms.
                        parent == "Duration" -> duration = parseTime(text)?.let(::VastDuration)
                        // The last MediaFile in the list is the open one, because inLinear
                        // guaranteed it was added at its start tag.
                        parent == "MediaFile" -> mediaFiles[mediaFiles.size - 1].let {
                            mediaFiles[mediaFiles.size - 1] = VastMediaFile(text, it.type, it.apiFramework, it.bitrate)
                        }
                        parent == "ClickThrough" -> clickThrough = text
                        parent == "ClickTracking" -> clickTrackings.add(text)
                        parent == "AdParameters" -> adParameters = text
                    }
                }
                XmlPullParser.END_TAG -> {
                    when (parser.name) {
                        "Linear" -> inLinear = false
                        "Verification" -> {
                            // A Verification without a script URL is dropped. Clearing the three
                            // fields keeps its values out of the next Verification.
                            verificationUrl?.let { verifications.add(OmidVerificationScript(it, vendor, verificationParameters)) }
                            vendor = null
                            verificationUrl = null
                            verificationParameters = null
                        }
                    }
                    // Every end tag pops the stack, matching the push at its start tag.
                    path.removeAt(path.size - 1)
                }
            }
        }

        // The loop reached the end of the document with tags still open.
        if (!stoppedEarly && path.isNotEmpty()) throw XmlPullParserException("Unclosed <${path.last()}>")
        val linear = if (linearFound) {
            VastLinear(duration, skipOffset, mediaFiles, trackings, clickThrough, clickTrackings, adParameters)
        } else {
            null
        }
        return VastAd(impressions, errorUrls, linear, verifications)
    }

    private fun readText(parser: XmlPullParser): String {
        val text = StringBuilder()
        // Stops at the first end tag, so the Tracking's text is expected to be its only content.
        while (parser.next() != XmlPullParser.END_TAG) {
            if (parser.eventType == XmlPullParser.TEXT || parser.eventType == XmlPullParser.CDSECT) text.append(parser.text)
        }
        return text.toString().trim()
    }

    /** "HH:MM:SS" or "HH:MM:SS.mmm" in milliseconds. */
    private fun parseTime(value: String): Long? {
        val parts = value.trim().split(":")
        // Only the seconds part may have a fraction, and any value without exactly three parts is
        // rejected.
        if (parts.size != 3) return null
        val hours = parts[0].toLongOrNull() ?: return null
        val minutes = parts[1].toLongOrNull() ?: return null
        val seconds = parts[2].toDoubleOrNull() ?: return null
        // 01:02:03.5 gives (3600 + 120) * 1000 + 3500 = 3723500 ms.
        return (hours * 3600 + minutes * 60) * 1000 + (seconds * 1000).toLong()
    }

    private fun parseOffset(value: String): VastOffset? =
        if (value.trim().endsWith("%")) {
            // A percent offset fills the second field and a time offset the first: 25% gives
            // VastOffset(null, 25.0), and 00:00:05 gives VastOffset(5000, null).
            value.trim().removeSuffix("%").toFloatOrNull()?.let { VastOffset(null, it) }
        } else {
            parseTime(value)?.let { VastOffset(it, null) }
        }
}
