package app.android.telemedi.co.telemedico;

import static app.android.telemedi.co.telemedico.Host.await;
import static app.android.telemedi.co.telemedico.Host.dialog;
import static app.android.telemedi.co.telemedico.Host.idle;
import static app.android.telemedi.co.telemedico.Host.text;
import static app.android.telemedi.co.telemedico.Host.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DownloadManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;

import app.android.telemedi.co.telemedico.activity.CallingActivity;
import app.android.telemedi.co.telemedico.activity.CompositeSpecialistAccountActivity;
import app.android.telemedi.co.telemedico.activity.ConsultationActivity;
import app.android.telemedi.co.telemedico.domain.AttachmentObject;
import app.android.telemedi.co.telemedico.domain.ChatMessageListAdapter;
import app.android.telemedi.co.telemedico.domain.ConsultationObject;
import app.android.telemedi.co.telemedico.domain.MessageObject;
import app.android.telemedi.co.telemedico.service.PushService;
import app.android.telemedi.co.telemedico.util.JSONParser;

import com.google.gson.JsonObject;
import com.opentok.android.Publisher;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/**
 * Job 14: the app is the specialist, who accepts a patient's request on the calling screen; the
 * patient is played through the backend (REST and the consult channel).
 */
@RunWith(RobolectricTestRunner.class)
public class ConsultationJobTest {

    /**
     * Only a PNG header. Uploaded as photo.png, it has to reach the chat as a picture row.
     */
    private static final byte[] PNG = {(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n', 0, 0, 0, 0x0d, 'I', 'H', 'D', 'R'};

    private Party patient;
    private Party.Channel channel;
    private String hash;
    private JsonObject consult;

    @After
    public void tearDown() throws Exception {
        Host.shutdown();
        // The channel is still null if setup failed before it was opened.
        if (channel != null) {
            channel.close();
        }
    }

    @Test
    public void bothSidesConnectChatSendFilesUseTheCameraAndThePatientEndsIt() throws Exception {
        Activity a = accepted();
        patientConnects();
        // Server status as the test sees it: 3 once both sides have joined, 4 once the
        // consultation has ended.
        await(20, () -> status() == 3);
        // The countdown must read between 10:00 and 14:59.
        assertTrue(text(a, R.id.labelCountDownTimer).matches("1[0-4]:\\d\\d"));

        // a file from the patient while the call is shown: the app offers it
        patient.upload("upload/hash/" + hash, "scan.txt", "scan".getBytes(StandardCharsets.UTF_8));
        // A file arriving while the call view is up shows a toast, not a chat row.
        await(20, () -> "A new file is available.".equals(ShadowToast.getTextOfLatestToast()));

        // chat both ways; the patient logs its line on the server as the app does
        Host.click(a, R.id.buttonChat);
        // The frame carries percent-encoded text to the app. The post stores the same line on the
        // server.
        channel.emit("{\"type\":\"chat_msg\",\"data\":{\"uname\":\"Jan%20Test\",\"urole\":\"patient\",\"message\":\"Hello%20doctor\"}}");
        patient.post("chat/id/" + consult.get("id").getAsInt(), "message", "Hello doctor");
        await(20, () -> Host.texts(a).contains("Hello doctor"));
        // "+" and "%" check the app's encoding: the server copy must hold %2B, not a space.
        type(a, R.id.message, "Take 2+2 pills, 100% sure");
        Host.click(a, R.id.buttonSend);
        assertEquals("Take 2+2 pills, 100% sure", JSONParser.getMessage(channel.await("Take")).text);
        await(20, () -> patient.get("getconsultationchat/hash/" + hash).toString().contains("Take%202%2B2"));

        // a picture from the patient while the chat is open is shown in the chat
        patient.upload("upload/hash/" + hash, "photo.png", PNG);
        ListView chat = (ListView) a.findViewById(R.id.messageView);
        // View type 2 is a picture row. The last row is checked because the upload arrives last.
        await(20, () -> chat.getAdapter().getItemViewType(chat.getCount() - 1) == 2);

        // the app sends a file: picked in another app, uploaded, offered to the patient
        File report = new File(a.getCacheDir(), "report.txt");
        Files.write(report.toPath(), "lab report".getBytes(StandardCharsets.UTF_8));
        Host.click(a, R.id.buttonAttach);
        // The pick intent goes to another app. Host keeps such intents in outside, and this takes
        // the first.
        Intent pick = Host.outside.remove(0);
        assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
        // A file URI answers the pick, so getPath returns its path without a media store query.
        shadowOf(a).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(report)));
        MessageObject offer = JSONParser.getMessage(channel.await("report.txt"));
        // The offered URL must serve exactly the bytes that were sent.
        assertEquals("lab report", read(offer.download_url));
        await(20, () -> "The file was sent.".equals(ShadowToast.getTextOfLatestToast()));

        // the attachments list; a tap hands the download to the system
        Host.click(a, R.id.buttonFiles);
        ListView files = (ListView) ShadowDialog.getLatestDialog().findViewById(R.id.attachmentListView);
        List<String> names = new ArrayList<>();
        for (int i = 0; i < files.getCount(); i++) {
            names.add(((AttachmentObject) files.getItemAtPosition(i)).filename);
        }
        // In arrival order: the patient's two files, then the app's file.
        assertEquals(List.of("scan.txt", "photo.png", "report.txt"), names);
        // Taps the third row, which is the app's report.
        files.performItemClick(files.getAdapter().getView(2, null, files), 2, 2);
        DownloadManager downloads = (DownloadManager) a.getSystemService(Context.DOWNLOAD_SERVICE);
        // The tap hands the offered URL to the system DownloadManager.
        assertEquals(offer.download_url, shadowOf(shadowOf(downloads).getRequest(0)).getUri().toString());
        ShadowDialog.getLatestDialog().findViewById(R.id.buttonCancelAttachments).performClick();

        // mute, unmute and swap the camera on the publisher; mute the other side's sound
        Host.click(a, R.id.chatButtonChat);
        // Read by field name through reflection, so renaming mPublisher breaks this test.
        Publisher publisher = ReflectionHelpers.getField(a, "mPublisher");
        Host.click(a, R.id.buttonMicrophone);
        assertFalse(publisher.getPublishAudio());
        Host.click(a, R.id.buttonMicrophone);
        assertTrue(publisher.getPublishAudio());
        Host.click(a, R.id.buttonCamera);
        // One swap moves the publisher to camera id 1.
        assertEquals(1, publisher.getCameraId());
        Host.click(a, R.id.buttonSpeaker);
        // The drawable's resource is the only visible sign that the other side is muted.
        assertEquals(R.drawable.mute_sub, shadowOf(((ImageView) a.findViewById(R.id.buttonSpeaker)).getDrawable()).getCreatedFromResId());

        // the patient ends it: the app shows the closed dialog and returns to the account
        patient.post("endconsultation/hash/" + hash);
        await(20, () -> dialog() != null);
        AlertDialog closed = dialog();
        assertEquals("The patient ended the consultation.", shadowOf(closed).getMessage().toString());
        closed.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertTrue(Host.settle() instanceof CompositeSpecialistAccountActivity);
        assertEquals(4, status());
    }

    @Test
    public void onReopenTheChatIsListedAgainTheCountdownRunsOnAndTheAppEndsIt() throws Exception {
        Activity a = accepted();
        patientConnects();
        await(20, () -> status() == 3);
        Host.click(a, R.id.buttonChat);
        type(a, R.id.message, "See you");
        Host.click(a, R.id.buttonSend);
        patient.post("chat/id/" + consult.get("id").getAsInt(), "message", "Thank you");
        await(20, () -> patient.get("getconsultationchat/hash/" + hash).toString().contains("See%20you"));

        // a new run of the app: the account screen returns to the running consultation
        Host.shutdown();
        // Frames from the first run are dropped, so later awaits see only frames from the new run.
        channel.frames.clear();
        Host.launch();
        Activity b = await(20, () -> Host.top() instanceof ConsultationActivity);
        doctorConnected();
        patientConnects();
        Host.click(b, R.id.buttonChat);
        // The earlier lines must be reloaded, since the new run received none of their frames.
        await(20, () -> Host.texts(b).containsAll(List.of("See you", "Thank you")));
        await(20, () -> text(b, R.id.chatLabelCountDownTimer).matches("1[0-4]:\\d\\d"));

        // the countdown to the server's end fills the bars once
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(16));
        assertEquals("00:00", text(b, R.id.labelCountDownTimer));
        // 1000 is the full bar here, so it has filled exactly once.
        assertEquals(1000, ((ProgressBar) b.findViewById(R.id.chatProgressBarConsultation)).getProgress());

        // the app ends it: ended on the server, the patient is told
        Host.click(b, R.id.chatButtonEnd);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertTrue(Host.settle() instanceof CompositeSpecialistAccountActivity);
        assertEquals(4, status());
        // The patient side must receive a consult_end frame.
        channel.await("consult_end");
    }

    @Test
    public void whenThePatientNeverJoinsTheAppEndsTheConsultationAfterAMinute() throws Exception {
        accepted();
        // 61 seconds: just past the minute the app waits for the patient.
        assertTrue(idle(61) instanceof CompositeSpecialistAccountActivity);
        assertEquals("The consultation was canceled.", ShadowToast.getTextOfLatestToast());
        assertEquals(4, status());
        // the notification service bound when the screen was left is let go when it ends
        assertEquals(1, shadowOf(Host.app()).getBoundServiceConnections().size());
        Host.shutdown();
        assertTrue(shadowOf(Host.app()).getBoundServiceConnections().isEmpty());
    }

    @Test
    public void chatFramesAndAttachmentsReadAsTheServerSendsThem() throws Exception {
        // parse encodes, getMessage decodes: "+" and "%" survive
        MessageObject m = new MessageObject();
        // "+", "&" and "%" all change under form decoding, so a wrong decode shows up.
        m.name = "Dr. Ann+Bo";
        m.text = "50% off & more";
        MessageObject back = JSONParser.getMessage(JSONParser.parse(m).toString());
        assertEquals("chat_msg", back.type);
        assertEquals(m.name, back.name);
        assertEquals(m.text, back.text);
        // a frame without data is read from its top level; an unreadable one is empty
        assertEquals("hi there", JSONParser.getMessage("{\"message\":\"hi%20there\"}").text);
        // Unreadable input gives an empty text and not an exception.
        assertEquals("", JSONParser.getMessage("not json").text);
        assertTrue(JSONParser.getChatMessagesList(new JSONObject("{\"success\":false}")).isEmpty());
        // attachments with no field set are dropped
        ConsultationObject c = JSONParser.getConsultation(new JSONObject(
                "{\"data\":{\"files\":[{\"uname\":\"\",\"filename\":\"\",\"download_url\":\"\"},{\"filename\":\"a.pdf\"}]}}"));
        assertEquals(1, c.attachments.size());
        assertEquals("a.pdf", c.attachments.get(0).filename);

        // a picture row reused for another picture opens that one; after a reload rows start over
        ChatMessageListAdapter chat = new ChatMessageListAdapter(Host.launch(), null, null);
        MessageObject first = new MessageObject(), second = new MessageObject();
        first.download_url = "http://localhost:8765/files/first.png";
        second.download_url = "http://localhost:8765/files/second.png";
        chat.addPicture(first);
        chat.addPicture(second);
        // Row 0 is built once, then reused for item 1. Its click must open item 1, not the item it
        // was built for.
        View row = chat.getView(0, null, null);
        chat.getView(1, row, null).performClick();
        assertEquals(second.download_url, shadowOf(Host.app()).getNextStartedActivity().getDataString());
        chat.removeAllMessages();
        chat.addPatientMessage(new MessageObject());
        // After the reload, position 0 is the new patient message, which has view type 0.
        assertEquals(0, chat.getItemViewType(0));
    }

    /** The app (the specialist) accepts the patient's request on its calling screen. */
    private Activity accepted() throws Exception {
        Host.login("doctor@example.com", "doctor123");
        // The app must be listening for pushes before the patient sends the request.
        await(10, () -> PushService.i().isListening());
        patient = new Party("patient@example.com", "patient123");
        consult = patient.post("createconsultation", "chat_type", "video", "lang", "en", "symptoms", "cough").getAsJsonObject("data");
        hash = consult.get("hash").getAsString();
        // Opened before the request, so every frame sent from then on is caught.
        channel = new Party.Channel("/consult/" + hash);
        patient.post("sendconsultrequest/hash/" + hash, "i", "1");
        Host.click(await(20, () -> Host.top() instanceof CallingActivity), R.id.imageAccept);
        Activity a = await(20, () -> Host.top() instanceof ConsultationActivity);
        doctorConnected();
        return a;
    }

    /** The app's frame on joining reaches the patient. */
    private void doctorConnected() throws Exception {
        // Both sides' user_connected frames arrive on the channel. Frames are skipped until the
        // doctor's appears.
        while (!channel.await("user_connected").contains("\"urole\":\"doctor\"")) {
            // the patient's own frame
        }
    }

    /** The frame the patient's app sends when it joins. */
    private void patientConnects() {
        // The name is percent-encoded like the other frames, and uid is sent as a string.
        channel.emit("{\"type\":\"user_connected\",\"data\":{\"hash\":\"" + hash + "\",\"uid\":\""
                + consult.get("patient_id").getAsInt() + "\",\"uname\":\"Jan%20Test\",\"urole\":\"patient\"}}");
    }

    private int status() throws Exception {
        // Read through the patient's REST session, so it shows the server's state and not the
        // app's.
        return patient.get("getconsultation/hash/" + hash).getAsJsonObject("data").get("status").getAsInt();
    }

    private static String read(String url) throws Exception {
        // The whole body is read as UTF-8, and the stream is closed afterwards.
        try (InputStream in = new URL(url).openStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }
}
