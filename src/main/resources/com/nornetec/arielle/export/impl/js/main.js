/* Shows the result that index.html holds in resultData. */
(function () {
  var r = resultData;
  var html = "";
  if (r.error) {
    html += "<p class=\"error\">" + escapeHtml(r.error) + "</p>";
  }
  html += "<h1>" + escapeHtml(r.header) + "</h1>";
  if (r.score != null) {
    html += "<div class=\"score\"><span class=\"icon\"></span>" + escapeHtml(r.score) + "</div>";
  }
  if (r.name) {
    html += "<p>" + escapeHtml(r.name) + "</p>";
  }
  if (r.description) {
    html += "<p>" + escapeHtml(r.description) + "</p>";
  }
  html += nameValueTable("Scores", r.subScores);
  html += nameValueTable("Result details", r.resultDetails);
  html += nameValueTable("Settings", r.settings);
  html += nameValueTable("OpenCL", r.openCLs);
  html += nameValueTable("Graphics card", r.gpuInfo);
  html += nameValueTable("Other graphics cards", r.secondaryGpus);
  html += nameValueTable("Processor", r.cpuInfo);
  html += nameValueTable("General", r.generalInfo);
  document.title = r.title || r.header || document.title;
  document.getElementById("result").innerHTML = html;
})();
