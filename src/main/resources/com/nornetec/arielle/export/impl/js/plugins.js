/* Helpers for main.js: escape text, make a table of {name, value[, unit]} rows. */
function escapeHtml(text) {
  return String(text == null ? "" : text).replace(/&/g, "&amp;").replace(/</g, "&lt;").replace(/>/g, "&gt;");
}

function nameValueTable(title, rows) {
  if (!rows || rows.length === 0) {
    return "";
  }
  var html = "<h2>" + escapeHtml(title) + "</h2><table>";
  for (var i = 0; i < rows.length; i++) {
    var row = rows[i];
    var value = Array.isArray(row.value) ? nameValueTable("", row.value) : escapeHtml(row.value);
    html += "<tr><td>" + escapeHtml(row.name) + "</td><td>" + value + (row.unit ? " " + escapeHtml(row.unit) : "") + "</td></tr>";
  }
  return html + "</table>";
}
