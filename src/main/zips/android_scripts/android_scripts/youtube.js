/* A download button on the video page; the page is read at tap time, as the site changes
   videos without loading a new page. */
window.unitube.addButton('unitube-download', 'Download', function () {
    window.unitube.download({page_url: location.href});
});
