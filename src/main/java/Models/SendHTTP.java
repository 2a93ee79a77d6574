/*
 * Sends one POST request off the UI thread, optionally behind a blocking progress dialog, and
 * turns the JSON reply into model objects kept in the ServiceSettings singleton (and, for service
 * info, in JSCompiler). The constructor builds the dialog, and setBody must be called before
 * execute if a JSON payload is wanted. Then onPreExecute shows the dialog, doInBackground does the
 * network call and parsing, and onPostExecute hides the dialog and passes the response text to the
 * OnTaskCompleted callback. Network, status and parsing failures are replaced by small JSON
 * strings carrying a negative error_code, so the callback gets text of the same shape either way.
 */
package Models;

import Enums.API_FUNCTION;

import Interfaces.OnTaskCompleted;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.util.Log;

import com.lanrelin.econet_yomix.R;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * One instance carries one request, because AsyncTask lets execute run only once per object; the
 * URL comes from the constructor and the payload from setBody, and the result returned is the
 * response text.
 */
public class SendHTTP extends AsyncTask<String, String, String> {
    /**
     * Full URL opened as the POST target; a malformed value throws inside doInBackground and is
     * reported as error code -100.
     */
    private String request;
    /**
     * Selects which parsing branch runs after a successful reply, and therefore which
     * ServiceSettings data gets replaced.
     */
    private API_FUNCTION function;
    Activity activity;
    /**
     * When true, onPreExecute shows the dialog before the request starts.
     */
    boolean displayLoad;
    /**
     * When true, onPostExecute cancels the dialog, but only if the activity still exists.
     */
    boolean removeLoad;
    /**
     * Shared result written on the background thread and read by onPostExecute from this field; it
     * holds either the raw server text or one of the error strings.
     */
    String response;
    /**
     * JSON text sent as the request body; the empty string means no payload is written and no
     * Content-Type header is set.
     */
    String body;
    /**
     * Non-cancellable dialog built once in the constructor; shown and cancelled only through the
     * two flags.
     */
    ProgressDialog progress;
    /**
     * Receives the response text from onPostExecute on the UI thread.
     */
    private OnTaskCompleted tc;
    /**
     * Lets onPostExecute test whether the activity is still alive before touching its dialog.
     */
    WeakReference<Activity> weakActivity;
    /**
     * Needs a non-null activity, because the dialog and its title and message are built here from
     * the activity's string resources. Body starts empty, so the request is sent without a payload
     * unless setBody is called before execute.
     */
    public SendHTTP(String request, API_FUNCTION function, Activity activity, OnTaskCompleted tc, boolean displayLoad, boolean removeLoad){
        this.request = request;
        this.function  = function;
        this.activity = activity;
        this.weakActivity = new WeakReference<>(activity);
        this.tc = tc;
        this.displayLoad = displayLoad;
        this.removeLoad = removeLoad;

        this.progress = new ProgressDialog(activity);
        this.progress.setTitle(activity.getString(R.string.loading));
        this.progress.setMessage(activity.getString(R.string.please_wait));
        // The back button cannot dismiss the dialog, so it stays until onPostExecute cancels it
        // when removeLoad is true.
        this.progress.setCancelable(false);
        body = "";


    }

    /**
     * Runs on the UI thread before doInBackground, so the dialog is visible while the network call
     * is running.
     */
    @Override
    protected void onPreExecute() {
        if(displayLoad) {
            progress.show();
        }
    }

    /**
     * Runs on the UI thread after doInBackground returns; s and the response field hold the same
     * string, because doInBackground returns that field.
     */
    @Override
    protected void onPostExecute(String s) {
        // When removeLoad is false, the dialog stays on screen after this task ends. Once the
        // activity is destroyed (e.g. recreated on rotation) its window and the dialog's are gone,
        // and cancelling the dialog would throw.
        Activity owner = weakActivity.get();
        if(removeLoad && owner != null && !owner.isDestroyed()) {
            progress.cancel();
        }
        // The callback runs whether or not the dialog was cancelled, including when the activity
        // has already been destroyed.
        tc.onTaskCompleted(response);
    }

    /**
     * Opens the connection, writes the optional body, reads the reply, and for most functions
     * parses it into ServiceSettings before returning. Any exception, from the network, from a
     * missing JSON key or from number parsing, sends control to the catch block, which overwrites
     * response with an error string. Model updates already made before the failure stay in place.
     */
    @Override
    protected String doInBackground(String... params) {
        HttpURLConnection conn = null;
        InputStream is = null;
        InputStreamReader inputStreamReader = null;
        BufferedReader in = null;
        try {
            // Clears the stored pricing script before the request, so a failed request leaves it
            // empty; it is set again only after a successful read further down.
            if (this.function == API_FUNCTION.GET_PRICING_SCRIPT) {
                ServiceSettings.getInstance().setPricingScript("");
            }
                URL url = new URL(this.request);
                conn = (HttpURLConnection) url.openConnection();
                conn.setRequestMethod("POST");
                conn.setDoOutput(true);
                // Both the connect timeout and the read timeout are 15 seconds; a timeout throws
                // into the catch block and becomes -100, unless its message contains "failed to
                // connect".
                conn.setReadTimeout(15000);
                conn.setConnectTimeout(15000);
                // The same Authorization header value is sent with every request, whichever
                // function is used.
                conn.setRequestProperty("Authorization", "YOUR_AUTHORIZATION_TOKEN");
                // The JSON content type is declared only when a payload will actually be written,
                // matching the check below.
                if(!body.equals("")) {
                    conn.setRequestProperty("Content-Type", "application/json;charset=UTF-8");
                }
                conn.connect();
                // The payload is encoded as UTF-8 to match the charset in the header; with an
                // empty body nothing is written and the request goes out with no content.
                if(!body.equals("")) {
                    OutputStream os = conn.getOutputStream();
                    DataOutputStream dataOutputStream = new DataOutputStream(os);
                    dataOutputStream.write(body.getBytes("UTF-8"));
                    dataOutputStream.flush();
                    dataOutputStream.close();

                }
                // Any status other than 200, including other 2xx codes, skips reading and parsing
                // and produces error code -100; the request URL is logged for diagnosis.
                if(conn.getResponseCode() != HttpURLConnection.HTTP_OK){
                    response = "{\"error_code\" : -100 }";
                    Log.e("error",request);
                }else {
                    is = conn.getInputStream();
                    inputStreamReader = new InputStreamReader(is);
                    in = new BufferedReader(
                            inputStreamReader);
                    StringBuilder sb = new StringBuilder();
                    String line = "";

                    // Every line read gets a newline appended, so the stored text ends with a
                    // newline even if the server's did not. For example, a reply {"a":1} becomes
                    // {"a":1} followed by a newline.
                    while ((line = in.readLine()) != null) {
                        sb.append(line + "\n");
                    }

                    response = sb.toString();
                    // The pricing script is stored as raw text and is not parsed as JSON.
                    if (function == API_FUNCTION.GET_PRICING_SCRIPT) {
                        ServiceSettings.getInstance().setPricingScript(response);
                    }
                    else if (function != API_FUNCTION.SEND_MOBILE_MONEY) {
                        JSONObject json = new JSONObject(response);
                        // Only error_code 0 leads to model parsing; any other code leaves the
                        // server's own text in response for the caller to read.
                        if (json.getInt("error_code") == 0) {
                            if (function == API_FUNCTION.GET_SERVICE_INFO) {
                                // initailizeSettings is called before the services loop, that is,
                                // before any packages are looked up or added.
                                ServiceSettings.getInstance().initailizeSettings();
                                JSONArray services = json.getJSONArray("services");

                                    for (int i = 0; i < services.length(); i++) {
                                        JSONObject service = services.getJSONObject(i);

                                        // The service name is compared after lowercasing, so
                                        // "Build It Yourself" also matches. That service's
                                        // packages carry per-question settings, while every other
                                        // service carries range settings per category.
                                        if (service.getString("service").toLowerCase().equals("build it yourself")) {
                                            JSONArray packages = service.getJSONArray("packages");
                                            // The raw packages array of this service is also
                                            // stored as-is, next to the Package objects built
                                            // below.
                                            ServiceSettings.getInstance().setArrayOfPackages(packages);
                                            for (int j = 0; j < packages.length(); j++) {
                                                JSONObject packageAtIndex = packages.getJSONObject(j);
                                                Package p;
                                                // Packages are de-duplicated by package_id, so a
                                                // package seen before, in this reply or in another
                                                // service, is reused and its categories build up
                                                // across entries.
                                                if (!ServiceSettings.getInstance().isFoundPackage(packageAtIndex.getInt("package_id"))) {
                                                    int id = packageAtIndex.getInt("package_id");
                                                    String package_name = packageAtIndex.getString("package_name");
                                                    int package_duration = packageAtIndex.getInt("package_duration");
                                                    String package_type = packageAtIndex.getString("package_type");
                                                    p = new Package(id, package_name, package_duration, package_type);
                                                    ServiceSettings.getInstance().addPackage(p);
                                                } else {
                                                    p = ServiceSettings.getInstance().getPackage(packageAtIndex.getInt("package_id"));
                                                }

                                                // Rows are grouped by category_name as they arrive.
                                                // For example, with names A, A, B: rows 0 and 1 add
                                                // q1 and q2; at row 2 the name changes, so A
                                                // receives [q1, q2] and the list restarts; after the
                                                // loop B receives [q3]. This works only if the rows
                                                // of one category are next to each other.
                                                JSONArray subPackages = packageAtIndex.getJSONArray("package_settings");
                                                Category category = null;
                                                String initializedCategory = "";
                                                List<Question> questions = new ArrayList<>();
                                                for (int k = 0; k < subPackages.length(); k++) {
                                                    JSONObject subPackage = subPackages.getJSONObject(k);
                                                    Category currentCategory;
                                                    // Categories are looked up by category_id within
                                                    // this package, while the grouping below compares
                                                    // category_name.
                                                    if (p.isFoundCategory(subPackage.getInt("category_id"))) {
                                                        currentCategory = p.getCategory(subPackage.getInt("category_id"));
                                                    } else {
                                                        int category_id = subPackage.getInt("category_id");
                                                        String category_name = subPackage.getString("category_name");
                                                        String category_label = subPackage.getString("category_label");
                                                        String category_unit = subPackage.getString("category_unit");
                                                        currentCategory = new Category(category_id, category_name, category_label, category_unit);
                                                        p.addCategory(currentCategory);
                                                    }

                                                    // a new category starts: the collected questions belong to the previous one
                                                    if (!subPackage.getString("category_name").equals(initializedCategory) && !initializedCategory.equals("")) {
                                                        // category here is the previous row's category. It
                                                        // is non-null because initializedCategory becomes
                                                        // non-empty only in the same step that sets
                                                        // category.
                                                        category.setListOfQuestions(questions);
                                                        questions = new ArrayList<>();
                                                    }
                                                    String min_range = subPackage.getString("min_range");
                                                    String max_range = subPackage.getString("max_range");
                                                    String step_value = subPackage.getString("step_value");
                                                    String default_value = subPackage.getString("default_value");
                                                    int question_id = subPackage.getInt("question_id");
                                                    String questionString = subPackage.getString("question_string");
                                                    String questionHint = subPackage.getString("question_hint");
                                                    String question_coefficient = subPackage.getString("question_coefficient");
                                                    questions.add(new Question(min_range, max_range, step_value, default_value, question_id, questionString, questionHint, question_coefficient));
                                                    initializedCategory =  subPackage.getString("category_name");
                                                    category = currentCategory;

                                                }
                                                // category stays null only when package_settings is
                                                // empty, and in that case no question list is
                                                // assigned.
                                                if(category != null) {
                                                    category.setListOfQuestions(questions);
                                                }
                                            }
                                        } else {
                                            // For services other than "build it yourself", each
                                            // package setting fills range data directly on a
                                            // category instead of building questions.
                                            JSONArray pacs = service.getJSONArray("packages");
                                            for (int p = 0; p < pacs.length(); p++) {
                                                Package pack;
                                                JSONObject jsonPackage = pacs.getJSONObject(p);
                                                // Packages are de-duplicated by package_id in the
                                                // same way as in the branch above.
                                                if (!ServiceSettings.getInstance().isFoundPackage(jsonPackage.getInt("package_id"))) {
                                                    int id = jsonPackage.getInt("package_id");
                                                    String package_name = jsonPackage.getString("package_name");
                                                    int package_duration = jsonPackage.getInt("package_duration");
                                                    String package_type = jsonPackage.getString("package_type");
                                                    pack = new Package(id, package_name, package_duration, package_type);
                                                    ServiceSettings.getInstance().addPackage(pack);
                                                } else {
                                                    pack = ServiceSettings.getInstance().getPackage(jsonPackage.getInt("package_id"));
                                                }

                                                JSONArray packageSettings = jsonPackage.getJSONArray("package_settings");
                                                for (int k = 0; k < packageSettings.length(); k++) {
                                                    JSONObject setting = packageSettings.getJSONObject(k);
                                                    // settings with a 0..0 range are skipped
                                                    if (setting.getString("min_range").equals("0") && setting.getString("max_range").equals("0")) {
                                                        continue;
                                                    }
                                                    Category category;
                                                    if (!pack.isFoundCategory(setting.getInt("category_id"))) {
                                                        int category_id = setting.getInt("category_id");
                                                        String category_name = setting.getString("category_name");
                                                        String category_label = setting.getString("category_label");
                                                        String category_unit = setting.getString("category_unit");
                                                        category = new Category(category_id, category_name, category_label, category_unit);
                                                        pack.addCategory(category);
                                                    } else {
                                                        category = pack.getCategory(setting.getInt("category_id"));
                                                    }

                                                    JSONArray values = setting.getJSONArray("values");
                                                    List<String> predefinedValues = new ArrayList<>();
                                                    for (int v = 0; v < values.length(); v++) {
                                                        predefinedValues.add(values.getString(v));
                                                    }
                                                    // When several settings share one category_id, each
                                                    // one overwrites these fields, so the category ends
                                                    // up with the values of the last such setting.
                                                    category.setMinRange(setting.getString("min_range"));
                                                    category.setMaxRange(setting.getString("max_range"));
                                                    category.setStepValue(setting.getString("step_value"));
                                                    category.setDefaultValue(setting.getString("default_value"));
                                                    // default_value must be integer text; a value such
                                                    // as "1.5" throws NumberFormatException, which turns
                                                    // the whole reply into error code -100.
                                                    category.setTotalValue(Integer.valueOf(setting.getString("default_value")));
                                                    category.setListOfPredefinedValues(predefinedValues);
                                                }
                                            }
                                        }
                                    }

                                    // The add-on JSON is also stored as a string before it is
                                    // walked group by group, then service by service, then package
                                    // by package.
                                    JSONArray addOnServices = json.getJSONArray("add_on_services");
                                    ServiceSettings.getInstance().setAddOnServiceSettings(addOnServices.toString());

                                    for (int i = 0; i < addOnServices.length(); i++) {
                                        JSONObject service = addOnServices.getJSONObject(i);
                                        JSONArray addOnServicesArray = service.getJSONArray("services");
                                        for (int j = 0; j < addOnServicesArray.length(); j++) {
                                            JSONObject innerService = addOnServicesArray.getJSONObject(j);
                                            JSONArray packages = innerService.getJSONArray("packages");
                                            for (int k = 0; k < packages.length(); k++) {
                                                JSONObject innermostJSON = packages.getJSONObject(k);
                                                // Each package entry of a service creates its own
                                                // AddOnService, combining the service's id, name,
                                                // description and activation flag with that
                                                // package's cost and value.
                                                int id = innerService.getInt("id");
                                                String name = innerService.getString("name");
                                                String description = innerService.getString("description");
                                                double package_cost = innermostJSON.getDouble("package_cost");
                                                String package_cost_unit = innermostJSON.getString("package_cost_unit");
                                                String package_value = innermostJSON.getString("package_value");
                                                String package_value_unit = innermostJSON.getString("package_value_unit");
                                                boolean isActivated = innerService.getBoolean("isActivated");
                                                AddOnService addOnService = new AddOnService(id, name, description, package_cost, package_cost_unit, package_value,
                                                        package_value_unit, isActivated);


                                                Package activePackage = ServiceSettings.getInstance().getPackage(innermostJSON.getInt("package_id"));
                                                // Entries whose package_id was not loaded from the
                                                // services above are dropped. The rest are attached
                                                // to their package under the outer group's id and
                                                // name.
                                                if (activePackage != null) {

                                                    activePackage.addAddOnService(service.getInt("id"), service.getString("name"), addOnService);
                                                }
                                            }

                                        }
                                    }


                                    ServiceSettings.getInstance().setBalance(json.getString("subscriber_balance"));
                                    String loan_creditsString = json.getString("subscriber_loan");
                                    // subscriber_loan is comma-separated text. For example,
                                    // "5,10,20" becomes [20.0, 10.0, 5.0] after the reverse below.
                                    // An empty string splits into a single empty element, and
                                    // Double.valueOf then throws, which ends as error code -100.
                                    String[] loan_credits_array = loan_creditsString.split(",");
                                    List<Double> loan_credits = new ArrayList<>();
                                    for(String loan : loan_credits_array) {
                                        loan_credits.add(Double.valueOf(loan));
                                    }
                                    Collections.reverse(loan_credits);
                                    ServiceSettings.getInstance().setCreditLoanList(loan_credits);
                                    ServiceSettings.getInstance().setSubscriberType(json.getString("subscriber_type"));
                                    // The balance and subscriber type are stored first and then
                                    // read back from ServiceSettings, so JSCompiler receives the
                                    // same values.
                                    JSCompiler.getInstance().setBalance(ServiceSettings.getInstance().getBalance());
                                    JSCompiler.getInstance().setSubscriberType(ServiceSettings.getInstance().getSubscriberType());

                                    JSONArray subscriber_usage = json.getJSONArray("subscriber_usage");
                                    // Usage is flattened into one object keyed by category_name.
                                    // If a name appears twice, put keeps the later value.
                                    JSONObject usage = new JSONObject();
                                    for(int i= 0; i< subscriber_usage.length(); i++){
                                        JSONObject jsonObject = subscriber_usage.getJSONObject(i);
                                        usage.put(jsonObject.getString("category_name"), jsonObject.getString("usage"));

                                    }
                                    ServiceSettings.getInstance().setSubscriberUsage(usage);
                                }
                                else if(function == API_FUNCTION.GET_SUGGESTED_PLANS){
                                    // Suggested plans are built as new Package objects. They are
                                    // not added to the package set filled by GET_SERVICE_INFO;
                                    // they are only stored as the suggested-plan list.
                                    JSONArray suggestedArray = json.getJSONArray("suggested_plan");
                                    List<Package> packages = new ArrayList<>();
                                    for(int i= 0; i<suggestedArray.length(); i++){
                                        JSONObject packageObject = suggestedArray.getJSONObject(i);
                                        JSONArray packageInfoArray = packageObject.getJSONArray("package_info");
                                        JSONArray addOnServicesArray = packageObject.getJSONArray("add_on_services");
                                        List<Category> categories = new ArrayList<>();
                                        List<AddOnServiceObject> addOnSubscriptionServiceObjects = new ArrayList<>();
                                        for(int j=0; j<packageInfoArray.length(); j++) {
                                            JSONObject packageInfo = packageInfoArray.getJSONObject(j);
                                            int cat_id = packageInfo.getInt("cat_id");
                                            String cat_name= packageInfo.getString("cat_name");
                                            String label = packageInfo.getString("label");
                                            String cat_unit = packageInfo.getString("cat_unit");
                                            Category category = new Category(cat_id,cat_name,label,cat_unit);
                                            // cat_value becomes the category's total, which is the
                                            // only value set on these categories.
                                            category.setTotalValue(packageInfo.getInt("cat_value"));
                                            categories.add(category);
                                        }

                                        for(int j =0; j<addOnServicesArray.length(); j++){
                                            JSONObject addOnServicesObject = addOnServicesArray.getJSONObject(j);
                                            int service_id = addOnServicesObject.getInt("service_id");
                                            String service_name = addOnServicesObject.getString("service_name");
                                            double cost = addOnServicesObject.getDouble("cost");
                                            // The reply gives only id, name and cost for each
                                            // add-on, so the last constructor argument is the
                                            // empty string.
                                            AddOnServiceObject addOnSubscriptionServiceObject = new AddOnServiceObject(service_id, service_name, cost, "");
                                            addOnSubscriptionServiceObjects.add(addOnSubscriptionServiceObject);
                                        }

                                        int package_id = packageObject.getInt("package_id");
                                        String package_name = packageObject.getString("package_name");
                                        int package_duration = packageObject.getInt("package_duration");
                                        String package_type = packageObject.getString("package_type");

                                        Package pack = new Package(package_id, package_name, package_duration, package_type, categories, addOnSubscriptionServiceObjects);

                                        pack.setPackageCost(packageObject.getDouble("cost_value"));
                                        // setPackageType is called with package_flag after
                                        // package_type has already been passed to the constructor.
                                        pack.setPackageType(packageObject.getString("package_flag"));
                                        pack.setPlan_code(packageObject.getString("plan_code"));
                                        packages.add(pack);
                                    }
                                    ServiceSettings.getInstance().setListOfSuggestedPlans(packages);

                                }

                                else if (function == API_FUNCTION.GET_MY_GIFTS){
                                    // Sent and received gifts are parsed the same way. Only sent
                                    // gifts get a package cost and a cost string, and they record
                                    // to_msisdn where received gifts record from_msisdn.
                                    JSONArray sent_gifts = json.getJSONArray("sent_gifts");
                                    JSONArray received_gifts = json.getJSONArray("received_gifts");
                                    List<Gift> sentGifts = new ArrayList<>();
                                    List<Gift> receivedGifts = new ArrayList<>();
                                    for(int i=0; i<sent_gifts.length(); i++){
                                        JSONObject jsonObject = sent_gifts.getJSONObject(i);
                                        JSONObject pack = jsonObject.getJSONObject("package");
                                        JSONArray gift_cats = jsonObject.getJSONArray("gift_categories");
                                        JSONArray gift_services = jsonObject.getJSONArray("gift_services");

                                        List<Category> categories1 = new ArrayList<>();
                                        List<AddOnServiceObject> addOnServiceObjects = new ArrayList<>();
                                        for(int j=0; j<gift_cats.length(); j++){
                                            JSONObject category = gift_cats.getJSONObject(j);
                                            int category_id = category.getInt("category_id");
                                            String category_name = category.getString("category_name");
                                            // category_name is used for both name and label,
                                            // because gift categories have no separate label.
                                            Category cat = new Category(category_id, category_name, category.getString("category_name"), category.getString("category_unit"));
                                            cat.setTotalValue(category.getInt("value"));
                                            // The default value mirrors the gift value, so both
                                            // the total and the default show the amount given.
                                            cat.setDefaultValue(String.valueOf(category.getInt("value")));
                                            categories1.add(cat);
                                        }

                                        for(int j = 0; j<gift_services.length(); j++) {
                                            JSONObject gift_service = gift_services.getJSONObject(j);
                                            int id = gift_service.getInt("service_id");
                                            String service_name = gift_service.getString("service_name");
                                            double cost = gift_service.getDouble("cost");
                                            addOnServiceObjects.add(new AddOnServiceObject(id,service_name,cost,""));
                                        }
                                        int package_id = pack.getInt("package_id");
                                        String package_name = pack.getString("package_name");
                                        int duration = pack.getInt("duration");
                                        String type = pack.getString("type");
                                        Package p = new Package(package_id, package_name, duration, type, categories1, addOnServiceObjects);
                                        p.setPackageCost(jsonObject.getDouble("cost"));
                                        int gift_id = jsonObject.getInt("gift_id");
                                        String to_msisdn = jsonObject.getString("to_msisdn");
                                        String status = jsonObject.getString("status");
                                        String cost = jsonObject.getString("cost");
                                        String expiry_date = jsonObject.getString("expiry_date");
                                        String date_added = jsonObject.getString("date_added");
                                        sentGifts.add(new Gift(gift_id,to_msisdn,status,cost, expiry_date, p, date_added));
                                    }
                                    // The sent list is stored before received_gifts is parsed, so
                                    // an error in a received gift leaves the new sent list already
                                    // in place.
                                    ServiceSettings.getInstance().setListOfSentGifts(sentGifts);

                                    for (int i = 0; i<received_gifts.length(); i++){
                                        JSONObject jsonObject = received_gifts.getJSONObject(i);
                                        JSONObject pack = jsonObject.getJSONObject("package");
                                        JSONArray gift_cats = jsonObject.getJSONArray("gift_categories");
                                        JSONArray gift_services = jsonObject.getJSONArray("gift_services");

                                        List<Category> categories1 = new ArrayList<>();
                                        List<AddOnServiceObject> addOnServiceObjects = new ArrayList<>();
                                        for(int j=0; j<gift_cats.length(); j++){
                                            JSONObject category = gift_cats.getJSONObject(j);
                                            int category_id = category.getInt("category_id");
                                            String category_name = category.getString("category_name");
                                            Category cat = new Category(category_id, category_name, category.getString("category_name"), category.getString("category_unit"));
                                            cat.setTotalValue(category.getInt("value"));
                                            cat.setDefaultValue(String.valueOf(category.getInt("value")));
                                            categories1.add(cat);
                                        }

                                        for(int j = 0; j<gift_services.length(); j++) {
                                            JSONObject gift_service = gift_services.getJSONObject(j);
                                            int id = gift_service.getInt("service_id");
                                            String service_name = gift_service.getString("service_name");
                                            double cost = gift_service.getDouble("cost");
                                            addOnServiceObjects.add(new AddOnServiceObject(id,service_name,cost,""));
                                        }
                                        int package_id = pack.getInt("package_id");
                                        String package_name = pack.getString("package_name");
                                        int duration = pack.getInt("duration");
                                        String type = pack.getString("type");
                                        Package p = new Package(package_id, package_name, duration, type, categories1, addOnServiceObjects);
                                        int gift_id = jsonObject.getInt("gift_id");
                                        String from_msisdn = jsonObject.getString("from_msisdn");
                                        String status = jsonObject.getString("status");
                                        String expiry_date = jsonObject.getString("expiry_date");
                                        String date_added = jsonObject.getString("date_added");
                                        // Received gifts carry no cost in the reply, so the empty
                                        // string is passed, and no package cost is set.
                                        Gift gift = new Gift(gift_id,from_msisdn,status,"", expiry_date, p, date_added);
                                        receivedGifts.add(gift);
                                    }
                                    ServiceSettings.getInstance().setListOfReceivedGifts(receivedGifts);

                                }
                                else if (function == API_FUNCTION.GET_SUBSCRIPTION_INFO){
                                    // Each subscription combines its plan categories (total and
                                    // consumed values), its add-ons, its boosters and its package
                                    // details into one SubscriptionInfo.
                                    JSONArray subscriptions = json.getJSONArray("subscriptions");
                                    List<SubscriptionInfo> subscriptionInfos = new ArrayList<>();
                                    for (int i=0; i<subscriptions.length(); i++){
                                        JSONObject subPackage = subscriptions.getJSONObject(i);
                                        JSONArray subscriptionPlan = subPackage.getJSONArray("subscription_plan");
                                        JSONObject package_info = subPackage.getJSONObject("package_info");
                                        JSONArray boosters_info = subPackage.getJSONArray("boosters_info");
                                        JSONArray additionalServices = subPackage.getJSONArray("add_on_services");

                                        List<Category> categories = new ArrayList<>();
                                        List<AddOnServiceObject> addOnServiceObjects = new ArrayList<>();
                                        List<BoosterObject> boosterObjects = new ArrayList<>();

                                        for(int j = 0; j<subscriptionPlan.length(); j++){
                                            //add subscription info
                                            JSONObject subscriptionObject = subscriptionPlan.getJSONObject(j);
                                            int category_id = subscriptionObject.getInt("category_id");
                                            String title = subscriptionObject.getString("cat_name");
                                            String label = subscriptionObject.getString("label");
                                            String unit_name = subscriptionObject.getString("unit_name");
                                            Category category = new Category(category_id, title, label, unit_name);

                                            // value is read as an integer total, and consumed as a
                                            // double, so fractional consumption is kept.
                                            category.setTotalValue(subscriptionObject.getInt("value"));
                                            category.setConsumedValue(subscriptionObject.getDouble("consumed"));
                                            categories.add(category);

                                        }

                                        for(int j=0; j<additionalServices.length(); j++){
                                            JSONObject additionalServiceObject = additionalServices.getJSONObject(j);
                                            int service_id = additionalServiceObject.getInt("service_id");
                                            String service_name = additionalServiceObject.getString("service_name");
                                            // The subscription reply has no add-on cost, so 0.0
                                            // and an empty string are passed.
                                            addOnServiceObjects.add(new AddOnServiceObject(service_id, service_name, 0.0, ""));
                                        }

                                        for(int j=0; j<boosters_info.length(); j++){
                                            JSONObject booster = boosters_info.getJSONObject(j);
                                            int id = booster.getInt("id");
                                            String cat_name = booster.getString("cat_name");
                                            String unit_name = booster.getString("unit_name");
                                            String value = booster.getString("value");
                                            // Booster value and price are kept as text, exactly as
                                            // they arrive.
                                            String price = booster.getString("price");

                                            BoosterObject boosterObject = new BoosterObject(id, cat_name, unit_name, value, price);
                                            boosterObjects.add(boosterObject);
                                        }

                                        int package_id = package_info.getInt("package_id");
                                        String package_name = package_info.getString("package_name");
                                        int package_duration = package_info.getInt("duration");
                                        String package_type = package_info.getString("type");

                                        Package packageObject = new Package(package_id, package_name, package_duration, package_type, categories, addOnServiceObjects);
                                        SubscriptionInfo subscriptionInfo = new SubscriptionInfo(subPackage.getInt("subscription_id"),
                                                subPackage.getString("subscription_date"), subPackage.getString("expiry_date"),
                                                subPackage.getInt("status_flag"), subPackage.getInt("auto_renewal"), packageObject);
                                        // Boosters are attached after construction, because the
                                        // SubscriptionInfo constructor takes only the package.
                                        subscriptionInfo.setListOfBoosters(boosterObjects);
                                        subscriptionInfos.add(subscriptionInfo);
                                    }
                                    // The whole list replaces the stored one only after every
                                    // subscription has parsed, so a failure part-way leaves the
                                    // previous list unchanged.
                                    ServiceSettings.getInstance().setSubscriptionInfoArray(subscriptionInfos);
                                }
                                else if (function == API_FUNCTION.GET_SERVICE_SETTINGS){
                                    JSONArray service_settings = json.getJSONArray("service_settings");
                                    JSONArray languages = json.getJSONArray("languages");
                                    List<SettingObject> settings = new ArrayList<>();
                                    List<LanguageObject> list = new ArrayList<>();
                                    for(int i=0; i<service_settings.length(); i++){
                                        JSONObject service_setting = service_settings.getJSONObject(i);
                                        int service_setting_id = service_setting.getInt("setting_id");
                                        String service_setting_name = service_setting.getString("setting_name");
                                        String setting_value = service_setting.getString("setting_value");
                                        SettingObject settingObject = new SettingObject(service_setting_id, service_setting_name, setting_value);
                                        settings.add(settingObject);
                                    }
                                    for(int i=0; i<languages.length(); i++){
                                        JSONObject language = languages.getJSONObject(i);
                                        int lang_id = language.getInt("lang_id");
                                        String lang_name = language.getString("lang_name");
                                        LanguageObject object = new LanguageObject(lang_id, lang_name);
                                        list.add(object);
                                    }
                                    // Both lists are stored only after both loops finish, so an
                                    // error in either array leaves neither setting list nor
                                    // language list replaced.
                                    ServiceSettings.getInstance().setOperatorSettings(settings);
                                    ServiceSettings.getInstance().setListOfLanguages(list);

                                }

                            }
                        }
                    }
                }
                catch(Exception e){
                    // The exception message chooses the code: text containing "failed to connect",
                    // in any letter case, gives -200, and anything else, including a null message,
                    // gives -100.
                    e.printStackTrace();
                    if (e.getMessage() != null) {
                        if (e.getMessage().toLowerCase().contains("failed to connect")) {
                            response = "{\"error_code\" : -200}";
                        } else {
                            response = "{\"error_code\" : -100}";
                        }
                    } else {
                        response = "{\"error_code\" : -100}";
                    }
                }
                finally{
                    // The connection is disconnected first and then the readers and stream are
                    // closed. Exceptions from this clean-up are ignored, so they cannot replace
                    // the response already set.
                    try {
                        if (conn != null) {
                            conn.disconnect();
                        }

                        if (in != null) {
                            in.close();
                        }

                        if (is != null) {
                            is.close();
                        }

                        if (inputStreamReader != null) {
                            inputStreamReader.close();
                        }
                    }
                    catch(Exception e){ }
                }

         // This is the same string that onPostExecute reads from the response field.
         return response;
    }

    /**
     * Returns the payload that will be, or was, sent; it is empty unless setBody was called.
     */
    public String getBody() {
        return body;
    }

    /**
     * Must be called before execute, because doInBackground reads body on the background thread to
     * decide whether to write a payload and set the JSON content type.
     */
    public void setBody(String body) {
        this.body = body;
    }
}
