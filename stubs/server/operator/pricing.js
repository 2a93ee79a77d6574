// The operator's business-rules (pricing) script, as served by the stand-in for the operator's API
// (OperatorServer: OperatorSettings/GetOperatorBusinessRulesScript) and run by the same server for
// GetPackagePrice; used by the tests and the start command.
// Price = sum over the package's categories of value * unit_price (a category not chosen counts at
// its range default), 10% off that sum when it reaches 10, plus the chosen add-ons' cost for the
// package; rounded to 2 decimals. Suggestion: one more slider step of the category the subscriber
// uses most (first one on a tie) while it stays within the range.
function getBusinessRules(input_params, package_settings, add_on_services_settings) {
  var DISCOUNT_FROM = 10, DISCOUNT_RATE = 0.1;
  function parse(x) {
    if (typeof x === "string") { try { return JSON.parse(x); } catch (e) { return null; } }
    return x === undefined ? null : x;
  }
  function num(x, d) { var n = Number(x); return (x === null || x === undefined || x === "" || isNaN(n)) ? d : n; }
  function round2(n) { return Math.round(n * 100) / 100; }
  var input = parse(input_params) || {};
  var rows = parse(package_settings) || [];
  var groups = parse(add_on_services_settings) || [];
  var chosen = input.subscription_categories || {};
  var usage = input.subscriber_usage || {};
  var wanted = input.subscription_services || [];
  var cats = [], seen = {}, i, j, k;
  for (i = 0; i < rows.length; i++) {
    if (rows[i] && !seen[rows[i].category_name]) { seen[rows[i].category_name] = true; cats.push(rows[i]); }
  }
  var packageId = cats.length ? cats[0].package_id : null;
  function value(c) { return num(chosen[c.category_name], num(c.range_default, 0)); }
  function bundle(extraName, extra) {
    var sum = 0;
    for (var n = 0; n < cats.length; n++) {
      var v = value(cats[n]) + (cats[n].category_name === extraName ? extra : 0);
      sum += v * num(cats[n].unit_price, 0);
    }
    return sum >= DISCOUNT_FROM ? sum * (1 - DISCOUNT_RATE) : sum;
  }
  var addOns = 0;
  for (i = 0; i < groups.length; i++) {
    var services = groups[i].services || [];
    for (j = 0; j < services.length; j++) {
      var s = services[j], picked = false;
      for (k = 0; k < wanted.length; k++) {
        if (String(wanted[k]) === String(s.name) || String(wanted[k]) === String(s.id)) { picked = true; }
      }
      var packs = s.packages || [];
      for (k = 0; picked && k < packs.length; k++) {
        if (packs[k].package_id === packageId) { addOns += num(packs[k].package_cost, 0); }
      }
    }
  }
  var best = null, bestUsage = -1;
  for (i = 0; i < cats.length; i++) {
    var step = num(cats[i].range_step, 0), u = num(usage[cats[i].category_name], 0);
    if (step > 0 && value(cats[i]) + step <= num(cats[i].range_max, 0) && u > bestUsage) { best = cats[i]; bestUsage = u; }
  }
  var suggested = {};
  if (best !== null) {
    var extraCategories = {};
    extraCategories[best.category_name] = String(num(best.range_step, 0));
    suggested = { bundle_cost: round2(bundle(best.category_name, num(best.range_step, 0)) + addOns),
                  subscription_categories: extraCategories };
  }
  return { discount_bundle_cost: round2(bundle(null, 0) + addOns), suggested_bundle: suggested };
}
