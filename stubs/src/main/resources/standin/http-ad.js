document.write('<div style="padding:12px;background:#208040;color:#ffffff;font:bold 16px sans-serif" onclick="mraid.open(\'{CLICK_URL}\')">RenlaRix HTTP test ad</div>');
