/*
 * Turns server JSON replies and socket messages into the app's domain objects, and builds outgoing
 * chat JSON. Most readers accept either a wrapper whose "data" member holds the payload or the
 * payload itself. They use defaults and caught exceptions rather than throwing, so a caller gets a
 * blank object or a short list for null or malformed input. getPlan and getBrainTreeCredentials
 * return null instead. The list readers walk a "data" array and hand each element to the matching
 * single-item reader. Text sent by parse is URL-encoded, and getMessage decodes it again.
 */
package app.android.telemedi.co.telemedico.util;

import android.net.Uri;
import android.util.Log;

import app.android.telemedi.co.telemedico.api.Guard;
import app.android.telemedi.co.telemedico.domain.AliveObject;
import app.android.telemedi.co.telemedico.domain.AttachmentObject;
import app.android.telemedi.co.telemedico.domain.BrainTreeCredentialsObject;
import app.android.telemedi.co.telemedico.domain.ConsultationObject;
import app.android.telemedi.co.telemedico.domain.DoctorTypesListElement;
import app.android.telemedi.co.telemedico.domain.MessageObject;
import app.android.telemedi.co.telemedico.domain.PlanObject;
import app.android.telemedi.co.telemedico.domain.SignalObject;
import app.android.telemedi.co.telemedico.domain.UserObject;
import app.android.telemedi.co.telemedico.user.Types;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Contains some useful methods to process json data returned by server
 */

public class JSONParser {

    /**
     * Base log tag. getUser appends ".getUser" to it, and the list, attachment and plan readers
     * use it as it stands.
     */
    private static String LOGTAG = "JSONParser";

    /**
     * Reads the "data" array. Each field sits in its own try, so a missing or mistyped key leaves
     * only that field at its default and the element is still added. For example
     * {"type_id":2,"available":0} gives type 2, available false, and a default name and price.
     */
    public static List<DoctorTypesListElement> getDoctorTypes(JSONObject jsonObject) {
        List<DoctorTypesListElement> doctorTypes = new ArrayList<>();

        try {
            JSONArray jsonList = jsonObject.getJSONArray("data");
            for (int i = 0; i < jsonList.length(); i++) {
                JSONObject jsonElement = jsonList.getJSONObject(i);
                DoctorTypesListElement doctorTypesListElement = new DoctorTypesListElement();
                try {
                    doctorTypesListElement.type = jsonElement.getInt("type_id");
                } catch (JSONException e) {
                    Log.i("JSONParser.getDoctorTypes", Guard.g(e.getLocalizedMessage()));
                }
                try {
                    doctorTypesListElement.name = jsonElement.getString("name");
                } catch (JSONException e) {
                    Log.i("JSONParser.getDoctorTypes", Guard.g(e.getLocalizedMessage()));
                }
                try {
                    doctorTypesListElement.price = jsonElement.getDouble("price");
                } catch (JSONException e) {
                    Log.i("JSONParser.getDoctorTypes", Guard.g(e.getLocalizedMessage()));
                }
                try {
                    // Any value above zero counts as available: 3 gives true, while 0 or -1 give
                    // false.
                    doctorTypesListElement.available = jsonElement.getInt("available") > 0;
                } catch (JSONException e) {
                    Log.i("JSONParser.getDoctorTypes", Guard.g(e.getLocalizedMessage()));
                }
                doctorTypes.add(doctorTypesListElement);
            }

        } catch (JSONException e) {
            // Reached when "data" is absent or not an array, or when an element is not an object.
            // Elements added before the failure stay in the returned list.
            Log.i("JSONParser.getDoctorTypes", Guard.g(e.getLocalizedMessage()));
        } catch (NullPointerException e) {
            // A null jsonObject fails on the first getJSONArray call and ends here, so an empty
            // list is returned.
            Log.i("JSONParser.getAlerts", Guard.g(e.getLocalizedMessage()));
        }
        return doctorTypes;
    }

    /**
     * Every read uses opt*, so absent keys give 0, "" or the stated default rather than an
     * exception. A null argument returns an unfilled ConsultationObject.
     */
    public static ConsultationObject getConsultation(JSONObject json) {

        ConsultationObject c = new ConsultationObject();

        if (json != null) {
            JSONObject data = json.optJSONObject("data");
            // With no "data" object, the argument itself is the payload. This is what lets
            // getHistoryList pass bare array elements in.
            if (data == null) {
                data = json;
            }
            c.session_id = data.optString("session_id");
            c.status = data.optInt("status");
            c.ended_by_doctor = data.optInt("ended_by_doctor");
            c.patient_name = data.optString("patient_name");
            // The value is read as a string and then parsed. Only "true" in any case gives true: a
            // JSON true becomes "true", but 1 becomes "1" and gives false.
            c.is_canceled = Boolean.parseBoolean(data.optString("is_canceled", "false"));
            c.doctor_id = data.optInt("doctor_id");
            // A missing avatar yields a Uri parsed from "", never null.
            c.patient_avatar_100 = Uri.parse(data.optString("patient_avatar_100", ""));
            c.patient_avatar_300 = Uri.parse(data.optString("patient_avatar_300", ""));
            c.doctor_avatar_100 = Uri.parse(data.optString("doctor_avatar_100", ""));
            c.doctor_avatar_300 = Uri.parse(data.optString("doctor_avatar_300", ""));
            // "type" is taken as an ordinal of Types.Enumeration; when the key is missing,
            // PATIENT's ordinal is used.
            c.type = Types.Enumeration.values()[data.optInt("type", Types.Enumeration.PATIENT.ordinal())];
            try {
                // A fresh formatter is made for each parse. If parsing throws, the field keeps its
                // prior value and the failure is logged.
                DateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                c.date = df.parse(data.optString("date", "0000-00-00 00:00:00"));
            } catch (ParseException e) {
                Log.i("JSONParser.getConsultation", Guard.g(e.getLocalizedMessage()));
            }
            try {
                DateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                c.start_time = df.parse(data.optString("start_time", "0000-00-00 00:00:00"));
            } catch (ParseException e) {
                Log.i("JSONParser.getConsultation", Guard.g(e.getLocalizedMessage()));
            }
            c.payment_status = data.optInt("payment_status");
            c.id = data.optInt("id");
            c.symptoms = data.optString("symptoms");
            c.patient_email = data.optString("patient_email");
            c.ended_by_patient = data.optInt("ended_by_patient");
            c.specialization_id = data.optInt("specialization_id");
            c.patient_id = data.optInt("patient_id");
            c.token = data.optString("token");
            try {
                // Price is read as text and then converted, so numeric 12.5 and string "12.5" both
                // give 12.5f. A missing key gives "", which throws NumberFormatException, and
                // price keeps its prior value.
                c.price = Float.parseFloat(data.optString("price"));
            } catch (NumberFormatException e) {
                Log.i("JSONParser.getConsultation", Guard.g(e.getLocalizedMessage()));
            }
            c.payment_type = data.optString("payment_type");
            c.payment_time = data.optString("payment_time");
            c.chat_type = data.optString("chat_type");
            c.hash = data.optString("hash");
            // Each entry of "files" goes through getAttachment, and results that report isEmpty()
            // are dropped. A non-object entry reaches getAttachment as null and comes back blank.
            JSONArray attachments = data.optJSONArray("files");
            if (attachments != null) {
                for (int i = 0; i < attachments.length(); i++) {
                    JSONObject j = attachments.optJSONObject(i);
                    AttachmentObject a = getAttachment(j);
                    if (!a.isEmpty()) {
                        c.attachments.add(a);
                    }
                }
            }
        }

        return c;
    }

    /**
     * Uses the same unwrap-or-use-as-is rule as getConsultation. id and type_id default to -1, so
     * a missing value can be told apart from a real 0.
     */
    public static UserObject getUser(JSONObject json) {

        String LOGTAG = JSONParser.LOGTAG + ".getUser";

        UserObject u = new UserObject();

        if (json != null) {
            JSONObject data = json.optJSONObject("data");
            if (data == null) {
                data = json;
            }
            u.id = data.optInt("id", -1);
            u.stripe_id = data.optString("stripe_id", "");
            u.name = data.optString("name");
            u.title = data.optString("title");
            DateFormat df = new SimpleDateFormat("yyyy-MM-dd");
            try {
                u.birth = df.parse(data.optString("birth", "0000-00-00"));
            } catch (ParseException e) {
                Log.e(LOGTAG, Guard.g(e.getLocalizedMessage()), e);
            }
            u.type = data.optString("type");
            u.type_id = data.optInt("type_id", -1);
            u.avatar = data.optString("avatar");
            u.rating = data.optInt("rating");
            // Only exactly 1 marks the user employed; 2 or a missing key give false.
            u.isEmployed = data.optInt("is_employee") == 1;
            u.stripe_id = data.optString("stripe_id");
            u.stripe_card_id = data.optString("stripe_card_id");
            u.stripe_subscription_id = data.optString("stripe_subscription_id");
            u.stripe_subscription_active = data.optBoolean("subscription_active", false);
            // The currency falls back to "USD" when the key is absent.
            u.currency = data.optString("currency", "USD");

            JSONArray jsonLanguages = data.optJSONArray("languages");

            if (jsonLanguages != null) {
                int len = jsonLanguages.length();
                for (int i = 0;i < len; i++){
                    try {
                        // Each element is stored through toString, so a numeric entry such as 5
                        // becomes "5".
                        u.languages.add(jsonLanguages.get(i).toString());
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
        }

        return u;
    }

    /**
     * "type" is read at the top level and details come from "data". Only "consult_request" and
     * "consult_accept" fill the extra fields; any other type sets just type and hash.
     */
    public static SignalObject getSignal(JSONObject json){
        SignalObject s = new SignalObject();
        if(json != null){
            s.type = json.optString("type", "");
            JSONObject data = json.optJSONObject("data");
            if(data != null){
                s.hash = data.optString("hash", "");
                if(s.type.equals("consult_request")){
                    s.docId = data.optInt("docId", -1);
                    s.language = data.optString("language");
                    // The chat_type field is filled from the key "chat_id".
                    s.chat_type = data.optString("chat_id", "");
                    s.symptoms = data.optString("symptoms", "");
                    s.name = data.optString("uname", "");
                    s.iteration = data.optInt("iteration", -1);
                    s.specId = data.optInt("specialization_id", -1);
                    s.patient_avatar_100 = Uri.parse(data.optString("patient_avatar_100", ""));
                    s.patient_avatar_300 = Uri.parse(data.optString("patient_avatar_300", ""));
                }
                else if(s.type.equals("consult_accept")){
                    // For an accept, the doctor's details are nested one level deeper, in
                    // "doctor".
                    JSONObject doctor = data.optJSONObject("doctor");
                    if(doctor != null){
                        s.docId = doctor.optInt("id", -1);
                        s.name = doctor.optString("name", "");
                        s.docType = doctor.optString("type", "");
                        s.categories = doctor.optString("categories", "");
                    }
                }
            }
        }
        return s;
    }

    /**
     * The type defaults to "empty". With a "data" object, consult_end reads hash and uid,
     * consult_file reads the file fields, and every other type is read as a chat message. Without
     * "data", the chat fields come from the top level.
     */
    public static MessageObject getMessage(JSONObject json) {
        MessageObject m = new MessageObject();
        if (json != null) {
            try {
                m.type = json.optString("type", "empty");
                JSONObject data = json.optJSONObject("data");
                if(data != null){
                    if(m.type.equals("consult_end")){
                        // URLDecoder turns both "%20" and "+" into a space, so "a+b" and "a%20b"
                        // both decode to "a b".
                        m.hash = URLDecoder.decode(data.optString("hash", ""), "UTF-8");
                        m.userId = data.optInt("uid", -1);
                    }
                    else if(m.type.equals("consult_file")){
                        m.download_url = URLDecoder.decode(data.optString("download_url", ""), "UTF-8");
                        m.filename = URLDecoder.decode(data.optString("filename", ""), "UTF-8");
                        m.name = URLDecoder.decode(data.optString("uname", ""), "UTF-8");
                    }
                    else {
                        m.text = URLDecoder.decode(data.optString("message", ""), "UTF-8");
                        m.name = URLDecoder.decode(data.optString("uname", ""), "UTF-8");
                        m.role = URLDecoder.decode(data.optString("urole", ""), "UTF-8");
                    }
                }
                else{
                    m.text = URLDecoder.decode(json.optString("message", ""), "UTF-8");
                    m.name = URLDecoder.decode(json.optString("uname", ""), "UTF-8");
                    m.role = URLDecoder.decode(json.optString("urole", ""), "UTF-8");
                }
            } catch (UnsupportedEncodingException e){
                Log.e("JSONParser.getMessage", Guard.g(e.getLocalizedMessage()), e);
            }
        }

        return m;
    }

    /**
     * Invalid JSON is logged and null is passed on, which yields a MessageObject holding only its
     * defaults.
     */
    public static MessageObject getMessage(String jsonString) {
        JSONObject json = null;
        try {
            json = new JSONObject(jsonString);
        } catch (JSONException e) {
            Log.e("JSONParser.getMessage", Guard.g(e.getLocalizedMessage()), e);
        }
        return getMessage(json);
    }

    /**
     * Fields come only from inside "data"; unlike getConsultation, there is no fallback to the top
     * level. Otherwise time stays 0 and userId stays -1.
     */
    public static AliveObject getAliveObject(JSONObject json) {
        AliveObject aliveObject = new AliveObject();

        if (json != null) {
            JSONObject data = json.optJSONObject("data");
            if (data != null) {
                aliveObject.time = data.optLong("time", 0);
                aliveObject.device = data.optString("device", "");
                aliveObject.userId = data.optInt("userId", -1);

            }
        }

        return aliveObject;
    }

    /**
     * Builds {"type":"chat_msg","data":{"uname":..,"message":..}} from the message's name and
     * text.
     */
    public static JSONObject parse(MessageObject message) {


        JSONObject json = new JSONObject();
        JSONObject data = new JSONObject();


        try {

            // URLEncoder writes spaces as "+", and the replace turns them into "%20": "hi there"
            // becomes "hi%20there". A literal "+" is encoded first as "%2B", so the replace leaves
            // it alone.
            data.put("uname", URLEncoder.encode(message.name, "UTF-8").replace("+", "%20"));
            data.put("message", URLEncoder.encode(message.text, "UTF-8").replace("+", "%20"));
            json.put("type", "chat_msg");
            json.put("data", data);

        } catch (JSONException e) {
            Log.e("JSONParser.parse", Guard.g(e.getLocalizedMessage()), e);
        } catch (UnsupportedEncodingException e) {
            Log.e("JSONParser.parse", Guard.g(e.getLocalizedMessage()), e);
        }

        return json;
    }

    /**
     * Method that tells if a string is a valid json
     *
     * @param test the string to test
     * @return true if valid json, false otherwise
     */
    public static boolean isJSONValid(String test) {
        try {
            new JSONObject(test);
        } catch (JSONException ex) {
            // The array parse is tried only after the object parse fails: "[1,2]" fails as an
            // object and passes as an array.
            try {
                new JSONArray(test);
            } catch (JSONException ex1) {
                return false;
            }
        }
        return true;
    }

    /**
     * Only a JSON object passes, so "[1]" gives false even though isJSONValid accepts it.
     */
    public static boolean isJSONObject(String test) {
        boolean b = true;

        try {
            new JSONObject(test);
        } catch (JSONException ex) {
            b = false;
        }

        return b;
    }

    /**
     * If "data" is missing, data is null and the generic catch returns whatever was collected so
     * far. A non-object element becomes a blank ConsultationObject that is still added.
     */
    public static List<ConsultationObject> getHistoryList(JSONObject json) {
        List<ConsultationObject> history = new ArrayList<>();

        if (json != null) {
            try {
                JSONArray data = json.optJSONArray("data");
                for (int i = 0; i < data.length(); i++) {
                    ConsultationObject c = getConsultation(data.optJSONObject(i));
                    history.add(c);
                }
            } catch (Exception e) {
                Log.e(LOGTAG, Guard.g(e.getLocalizedMessage()), e);
            }
        }

        return history;
    }

    /**
     * Works the same way as getHistoryList. A non-object element reaches getMessage as null and
     * adds a default MessageObject.
     */
    public static List<MessageObject> getChatMessagesList(JSONObject json) {
        List<MessageObject> messages = new ArrayList<>();

        if (json != null) {
            try {
                JSONArray data = json.optJSONArray("data");
                for (int i = 0; i < data.length(); i++) {
                    MessageObject c = getMessage(data.optJSONObject(i));
                    messages.add(c);
                }
            } catch (Exception e) {
                Log.e(LOGTAG, Guard.g(e.getLocalizedMessage()), e);
            }
        }

        return messages;
    }

    /**
     * optString gives "" for each missing key, so an object with none of the keys comes back with
     * all three fields empty.
     */
    public static AttachmentObject getAttachment(JSONObject json) {

        AttachmentObject attachmentObject = new AttachmentObject();

        if (json != null) {
            try {
                attachmentObject.uname = json.optString("uname");
                attachmentObject.filename = json.optString("filename");
                attachmentObject.download_url = json.optString("download_url");

            } catch (Exception e) {
                Log.e(LOGTAG, Guard.g(e.getLocalizedMessage()), e);
            }
        }

        return attachmentObject;
    }

    /**
     * id, billingFrequency and currencyIsoCode are read with get*, so a missing one throws and the
     * method returns null. The other fields are optional.
     */
    public static PlanObject getPlan(JSONObject json) {

        PlanObject result = null;
        try {
            PlanObject plan = new PlanObject();
            plan.id = json.getString("id");
            plan.merchantId = json.optString("merchantId");
            // An optional int field stays null when its key is absent, is "", or is JSON null,
            // since JSONObject.NULL equals null. So "trialDuration":"" gives null, while 3 or "3"
            // gives 3.
            plan.billingDayOfMonth = (json.has("billingDayOfMonth") && !(json.get("billingDayOfMonth").equals("")) && !(json.get("billingDayOfMonth").equals(null)))?new Integer(json.getInt("billingDayOfMonth")):null ;
            plan.billingFrequency = json.getInt("billingFrequency");
            plan.currencyIsoCode = json.getString("currencyIsoCode");
            plan.description = json.optString("description");
            plan.name = json.optString("name");
            plan.numberOfBillingCycles = (json.has("numberOfBillingCycles") && !(json.get("numberOfBillingCycles").equals("")) && !(json.get("numberOfBillingCycles").equals(null)))?json.getInt("numberOfBillingCycles"):null;
            plan.price = json.optString("price");
            plan.trialDuration = (json.has("trialDuration") && !(json.get("trialDuration").equals("")) && !(json.get("trialDuration").equals(null)))?json.getInt("trialDuration"):null ;
            plan.trialDurationUnit = json.optString("trialDurationUnit");
            // only a fully parsed plan is returned
            result = plan;

        } catch (Exception e) {
            Log.e(LOGTAG, Guard.g(e.getLocalizedMessage()), e);
        }

        return result;
    }

    /**
     * A missing "data" array or a non-object element ends the loop in the catch, keeping plans
     * already added. Plans for which getPlan returned null are skipped.
     */
    public static List<PlanObject> getPlans(JSONObject json) {

        List<PlanObject> plans = new ArrayList<>();

        if (json != null) {
            try {
                JSONArray data = json.getJSONArray("data");

                for (int i = 0; i < data.length(); i++) {
                    JSONObject j = data.getJSONObject(i);
                    PlanObject p = getPlan(j);
                    if (p != null) {
                        plans.add(p);
                    }
                }
            } catch (Exception e) {
                Log.e(LOGTAG, Guard.g(e.getLocalizedMessage()), e);
            }
        }

        return plans;
    }

    /**
     * Returns null unless "success" is true. The "data" object is re-parsed into a Gson tree and
     * mapped onto BrainTreeCredentialsObject by field names.
     */
    public static BrainTreeCredentialsObject getBrainTreeCredentials(JSONObject json) {

        BrainTreeCredentialsObject brainTreeCredentialsObject = null;

        if (json != null) {
            try {
                if(json.has("success") && json.getBoolean("success")) {
                    JSONObject data = json.optJSONObject("data");
                    JsonParser jsonParser = new JsonParser();
                    JsonObject gsonObject = (JsonObject)jsonParser.parse(data.toString());
                    brainTreeCredentialsObject = new Gson().fromJson(gsonObject, BrainTreeCredentialsObject.class);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        return brainTreeCredentialsObject;
    }
}
