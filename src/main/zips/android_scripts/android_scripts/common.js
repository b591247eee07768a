/* Shared by the site scripts; the app prepends it to a site script and runs both through
   loadUrl("javascript:..."), which may drop line breaks and decode percent signs: every statement
   ends with a semicolon, comments are block comments, and no percent or hash sign is used.
   The scripts run again on each page change, so they must not add anything twice. */
window.unitube = window.unitube || {
    download: function (data) {
        window.java_obj.downloadTap(JSON.stringify(data));
    },
    addButton: function (id, text, onTap) {
        if (!document.body) {
            document.addEventListener('DOMContentLoaded', function () {
                window.unitube.addButton(id, text, onTap);
            });
            return;
        }
        if (document.getElementById(id)) {
            return;
        }
        var button = document.createElement('div');
        button.id = id;
        button.textContent = text;
        button.style.cssText = 'position:fixed;right:16px;bottom:72px;z-index:2147483647;padding:10px 18px;'
            + 'border-radius:20px;background:rgb(229,57,53);color:white;font:bold 15px sans-serif;';
        button.onclick = onTap;
        document.body.appendChild(button);
    }
};
