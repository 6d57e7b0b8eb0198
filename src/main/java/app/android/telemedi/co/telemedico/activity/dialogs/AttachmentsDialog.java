/*
 * Shows a list of attachments in a dialog without a title bar and downloads the one the user taps.
 * onCreate binds the constructor's list to an AttachmentListAdapter. Each item click passes the
 * tapped AttachmentObject to downloadFile, which hands a request to the system DownloadManager,
 * and then shows a short toast.
 */
package app.android.telemedi.co.telemedico.activity.dialogs;

import android.app.Dialog;
import android.app.DownloadManager;
import android.content.Context;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import app.android.telemedi.co.telemedico.R;
import app.android.telemedi.co.telemedico.domain.AttachmentListAdapter;
import app.android.telemedi.co.telemedico.domain.AttachmentObject;

import java.util.List;

public class AttachmentsDialog extends Dialog {

    private List<AttachmentObject> attachments;
    private Context context;
    private ListView listView;
    private AttachmentListAdapter listAdapter;

    public AttachmentsDialog(Context context, List<AttachmentObject> attachments) {
        super(context);
        this.context = context;
        this.attachments = attachments;

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // requestWindowFeature must run before setContentView, because the platform throws if a
        // window feature is requested after the content is set.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.attachment_dialog);

        listView = (ListView) findViewById(R.id.attachmentListView);
        listAdapter = new AttachmentListAdapter(context, attachments, R.layout.listview_element_attachment, R.id.list_attachment_icon, R.id.list_attachment_title, R.id.list_attachment_description);
        listView.setAdapter(listAdapter);

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                AttachmentObject item = (AttachmentObject) parent.getItemAtPosition(position);
                downloadFile(item);
                // The toast appears as soon as the request is queued, not when the download
                // finishes; the download itself is left to the DownloadManager.
                Toast.makeText(context, R.string.attachment_downloading, Toast.LENGTH_SHORT).show();
            }

        });
    }

    /**
     * Builds a request from the attachment's download_url. The name becomes the description, and
     * the filename is used both as the title and as the saved file's name in the public Downloads
     * directory.
     */
    private void downloadFile(AttachmentObject attachment) {
        String url = attachment.download_url;
        DownloadManager.Request request = new DownloadManager.Request(Uri.parse(url));
        request.setDescription(attachment.name);
        request.setTitle(attachment.filename);

        // allowScanningByMediaScanner and setNotificationVisibility exist only from API level 11,
        // so older devices skip both calls.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            request.allowScanningByMediaScanner();
            request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
        }
        request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, attachment.filename);

        DownloadManager manager = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
        manager.enqueue(request);
    }
}
