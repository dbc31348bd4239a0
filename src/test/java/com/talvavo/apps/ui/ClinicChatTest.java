/*
 * Runs a full question-and-answer round between a newly registered patient and a doctor account of
 * clinic app 1002. It uses sign-in helpers from AuthenticatorActivityTest and screen helpers from
 * ClinicProfileFragmentTest. Texts get a nanoTime suffix so rows left by earlier runs cannot
 * match. send() posts through the compose screen and sent() waits until the chat room query shows
 * the message. row() polls a list for a row with a given text and records its position in the
 * row's tag, so the caller can click it. The account switches from patient to doctor and back, and
 * each side's room is checked for the other's message.
 */
package com.talvavo.apps.ui;

import static com.talvavo.apps.authenticator.AuthenticatorActivityTest.idleUntil;
import static com.talvavo.apps.authenticator.AuthenticatorActivityTest.newUser;
import static com.talvavo.apps.authenticator.AuthenticatorActivityTest.signIn;
import static com.talvavo.apps.ui.clinic.ClinicProfileFragmentTest.CLINIC;
import static com.talvavo.apps.ui.clinic.ClinicProfileFragmentTest.open;
import static com.talvavo.apps.ui.clinic.ClinicProfileFragmentTest.openClinic;
import static com.talvavo.apps.ui.clinic.ClinicProfileFragmentTest.openProfile;
import static com.talvavo.apps.ui.clinic.ClinicProfileFragmentTest.refresh;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.talvavo.app.R;
import com.talvavo.apps.provider.ScheduleContract;

import java.util.concurrent.Callable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Clinic Q&A of app 1002 between a patient and doctor lin@clinic.example, against the replacement server.
 */
@RunWith(RobolectricTestRunner.class)
public class ClinicChatTest {

    /** Writes the message in the room's compose screen and sends it. */
    private static void send(Activity room, String text) {
        // The compose menu item starts ShareIntentActivity. The activity is built from that
        // started intent, filled in, and its share view is clicked.
        shadowOf(room).clickMenuItem(R.id.menu_compose);
        ShareIntentActivity compose = Robolectric.buildActivity(ShareIntentActivity.class,
                shadowOf(room).getNextStartedActivity()).setup().get();
        ((EditText) compose.findViewById(R.id.et_message)).setText(text);
        compose.findViewById(R.id.tv_action_share).performClick();
    }

    /** Waits until the server took the message: the sender's room list then shows it as the last one. */
    private static void sent(final String text) throws Exception {
        // Polls the clinic's chat room list through the content resolver until a row's last
        // message ends with ": " plus the text. The cursor is closed at the end of every round.
        final Context context = RuntimeEnvironment.getApplication();
        idleUntil(new Callable<Boolean>() {
            public Boolean call() {
                Cursor c = context.getContentResolver().query(ScheduleContract.Clinic.buildChatroomUri(CLINIC),
                        new String[] {"chatroom_last_msg"}, null, null, null);
                boolean found = false;
                // |= keeps scanning all rows rather than stopping at the first match. The result
                // is the same either way.
                while (c.moveToNext()) {
                    found |= c.getString(0).endsWith(": " + text);
                }
                c.close();
                return found;
            }
        });
    }

    /** Waits until the list shows a row with the text in the view of that id. */
    private static View row(final ListView list, final int id, final String text) throws Exception {
        // A one-element array lets the anonymous Callable hand back the row it found.
        final View[] found = new View[1];
        idleUntil(new Callable<Boolean>() {
            public Boolean call() {
                // Each row is built fresh through the adapter with a null convertView, so each row
                // is a separate view. The scan stops at the first match.
                for (int i = 0; i < list.getCount() && found[0] == null; i++) {
                    View row = list.getAdapter().getView(i, null, list);
                    TextView view = (TextView) row.findViewById(id);
                    if (view != null && text.equals(view.getText().toString())) {
                        // Stores the row's position under the tv_comment_name id, which the caller
                        // reads back to click that row.
                        row.setTag(R.id.tv_comment_name, i);
                        found[0] = row;
                    }
                }
                return found[0] != null;
            }
        });
        return found[0];
    }

    private static Activity patientsRoom() throws Exception {
        // The patient's room is reached from the profile's Q&A button, and the next started intent
        // is opened with the shared open() helper.
        ProfileActivity profile = openProfile();
        profile.findViewById(R.id.btn_qna).performClick();
        return open(shadowOf(profile).getNextStartedActivity());
    }

    @Test
    public void doctorAnswersInThePatientsRoom() throws Exception {
        // The modulo keeps at most five digits. For example, nanoTime 1234567890 gives 67890, so
        // the nickname is "Asker67890".
        String nick = "Asker" + System.nanoTime() % 100000;
        String question = "Are you open on Saturday? " + System.nanoTime();
        String answer = "Yes, until noon. " + System.nanoTime();
        openClinic();
        // newUser's return value is the account name used for every later sign-in as the patient.
        String patient = newUser(nick, "secret42", true);
        signIn(patient, "secret42");
        send(patientsRoom(), question);
        // The server must hold the question before the doctor's side looks for it.
        sent(question);

        signIn("lin@clinic.example", "doctor123");
        ProfileActivity desk = openProfile();
        // The profile is refreshed before its Q&A list is opened.
        refresh(desk);
        desk.findViewById(R.id.btn_qna_list).performClick();
        Activity rooms = open(shadowOf(desk).getNextStartedActivity());
        ListView list = (ListView) rooms.findViewById(android.R.id.list);
        View patientRow = row(list, R.id.tv_comment_name, nick);
        int position = (Integer) patientRow.getTag(R.id.tv_comment_name);
        // Clicks the row with its position and id, the same arguments the list would pass on a
        // real tap.
        list.performItemClick(patientRow, position, list.getItemIdAtPosition(position));
        Activity room = open(shadowOf(rooms).getNextStartedActivity());
        // The doctor's room for this patient must show the question before the answer is sent.
        row((ListView) room.findViewById(android.R.id.list), R.id.tv_comment_word, question);
        send(room, answer);
        sent(answer);

        // Signing back in as the patient; that room's list must then show the doctor's answer.
        signIn(patient, "secret42");
        row((ListView) patientsRoom().findViewById(android.R.id.list), R.id.tv_comment_word, answer);
    }
}
