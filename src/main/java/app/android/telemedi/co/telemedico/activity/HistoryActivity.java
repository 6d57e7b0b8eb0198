/*
 * Lists the user's past consultations. onCreate binds an adapter to an empty list and starts a
 * background thread. getHistory fetches and parses the history, then appends it on the UI thread.
 */
package app.android.telemedi.co.telemedico.activity;

import android.os.Bundle;
import android.widget.ListView;

import app.android.telemedi.co.telemedico.R;
import app.android.telemedi.co.telemedico.activity.base.BaseActivity;
import app.android.telemedi.co.telemedico.domain.ConsultationListAdapter;
import app.android.telemedi.co.telemedico.domain.ConsultationObject;
import app.android.telemedi.co.telemedico.util.JSONParser;

import java.util.ArrayList;
import java.util.List;

/**
 * Activity to display all of past consultations.
 *
 */
public class HistoryActivity extends BaseActivity
{
    private ConsultationListAdapter listAdapter;
    private List<ConsultationObject> historyList;

    /**
     * Stays -1 until getHistory reads the logged-in user's id.
     */
    private int id = -1;

    /**
     * Activity initialization method
     * @param savedInstanceState Saved instance state.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        analyticsDescrition = "User consultation history view";
        setContentView(R.layout.activity_history);

        ListView listView = (ListView) findViewById(R.id.listView);

        historyList = new ArrayList<>();

        // Without a listView in the layout, nothing is fetched and no waiting indicator starts.
        if(listView != null){
            startWaiting();
            listAdapter = new ConsultationListAdapter(this, historyList, R.layout.listview_element_history, R.id.icon, R.id.labelDescription, R.id.labelStatus, R.id.labelDate);
            listView.setAdapter(listAdapter);

            // Runs the API call off the main thread. The list is filled and the adapter notified
            // on the UI thread afterwards.
            new Thread(new Runnable() {
                public void run() {
                    getHistory();
                }
            }).start();
        }
    }

    /**
     * Method to get user's history through API.
     */
    private void getHistory()
    {
        try {
            id = user.getObject().id;

            final List<ConsultationObject> history;
            // Specialists get the doctor history endpoint and everyone else gets the user
            // endpoint, with the same extra arguments passed unchanged.
            if (user.isSpecialist()) history = JSONParser.getHistoryList(api.getDoctorConsultationsHistory(id, -1, 0, Boolean.toString(false)).getJsonObject());
            else history = JSONParser.getHistoryList(api.getUserConsultationsHistory(id, -1, 0, Boolean.toString(false)).getJsonObject());

            // The adapter holds historyList itself, so adding to it and notifying refreshes the
            // view; both happen on the UI thread, where the adapter reads the list.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    historyList.addAll(history);
                    listAdapter.notifyDataSetChanged();
                }
            });
        } finally{
            // Runs even when the API call or parsing throws, though the exception still ends the
            // thread. It can run before the posted list update does.
            stopWaiting();
        }
    }
}
