/*
 * Drives the questionnaire on page649 against an in-process StubServer. Setup starts the server on
 * a free port with answers.txt in a temporary folder, and points the tino.questionnaire.server
 * property at its questionnaire path before Host opens the page; teardown stops the server and
 * clears the property. Tests fill fields, press Send and check the resulting dialog, the line the
 * server appended and whether the form was cleared.
 */
package com.veltenia.tinomobile.questionnaire;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ContextWrapper;
import android.content.DialogInterface;
import android.widget.TextView;

import com.veltenia.tinomobile.AppTest;
import com.veltenia.tinomobile.app354.R;
import com.veltenia.tinomobile.launcher.Host;
import com.veltenia.tinomobile.stubs.StubServer;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

public class QuestionnaireTest extends AppTest {

	private static final String SERVER = "tino.questionnaire.server";

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private StubServer server;
	private Path answers;
	private Host host;

	@Before
	public void openThePage() throws Exception {
		answers = tmp.getRoot().toPath().resolve("answers.txt");
		server = StubServer.start(Paths.get("stubs/server"), 0, answers);
		// Port 0 lets the server pick a free port, so the URL is built from the port it actually
		// bound.
		System.setProperty(SERVER, "http://127.0.0.1:" + server.port() + StubServer.QUESTIONNAIRE_PATH);
		host = new Host();
		host.open("page:page649");
	}

	@After
	public void stopServer() {
		// The failure test stops the server itself and leaves null here.
		if (server != null) {
			server.stop();
		}
		System.clearProperty(SERVER);
	}

	private TextView view(int id) {
		return (TextView) host.activity().findViewById(id);
	}

	/** Clicks Send and returns the dialog that ends the exchange. */
	private AlertDialog send() {
		view(R.id.id12973464).performClick();
		Dialog progress = ShadowDialog.getLatestDialog();
		assertTrue(progress instanceof ProgressDialog);
		// Gives the exchange up to 15000 ms, measured by the progress dialog closing.
		assertTrue(host.waitFor(() -> !progress.isShowing(), 15000));
		AlertDialog result = ShadowAlertDialog.getLatestAlertDialog();
		// ProgressDialog is an AlertDialog too, so without this check a missing result dialog
		// would pass as the progress dialog.
		assertNotSame(progress, result);
		return result;
	}

	private void ok(AlertDialog dialog) {
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		host.settle();
	}

	@Test
	public void requiredFieldEmptyShowsTheMissingMessageAndSendsNothing() {
		view(R.id.id10418073).setText("Travel");
		view(R.id.id12973464).performClick();
		host.settle();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		// No dialog opened after the message. The answers file exists only once the server stores
		// a POST, so its absence shows nothing was sent.
		assertSame(dialog, ShadowDialog.getLatestDialog());
		assertEquals("Please answer the required questions.", shadowOf(dialog).getMessage().toString());
		assertFalse(Files.exists(answers));
	}

	@Test
	public void filledInAnswersReachTheServerAndOkClearsTheForm() throws Exception {
		view(R.id.id32058162).setText("Ada Lovelace");
		view(R.id.id10418073).setText("Engines");
		view(R.id.id5087469).performClick();
		AlertDialog dialog = send();
		assertEquals("Thank you, your answers were sent.", shadowOf(dialog).getMessage().toString());

		List<String> lines = Files.readAllLines(answers);
		assertEquals(1, lines.size());
		JSONArray questions = new JSONObject(lines.get(0)).getJSONArray("questions");
		// The server appends one line per stored POST; its questions array holds id and value
		// pairs, and the checkbox arrives as the string true. Comparing maps ignores order but
		// catches missing or extra ids.
		Map<Integer, String> sent = new HashMap<Integer, String>();
		for (int i = 0; i < questions.length(); i++) {
			sent.put(questions.getJSONObject(i).getInt("id"), questions.getJSONObject(i).getString("value"));
		}
		Map<Integer, String> typed = new HashMap<Integer, String>();
		typed.put(1, "Ada Lovelace");
		typed.put(2, "Engines");
		typed.put(3, "true");
		assertEquals(typed, sent);

		ok(dialog);
		assertEquals("", view(R.id.id32058162).getText().toString());
		assertEquals("", view(R.id.id10418073).getText().toString());
		assertFalse(((QuestionnaireCheckBox) view(R.id.id5087469)).isChecked());
	}

	@Test
	public void serverRefusingOrDownShowsTheFailureAndKeepsTheAnswers() throws Exception {
		view(R.id.id32058162).setText("Ada Lovelace");
		// A folder for the answers file: the server can't store them and answers {"status":500}.
		server.stop();
		server = StubServer.start(Paths.get("stubs/server"), 0, tmp.getRoot().toPath());
		System.setProperty(SERVER, "http://127.0.0.1:" + server.port() + StubServer.QUESTIONNAIRE_PATH);
		failsAndKeepsTheAnswers();
		// Stopping the server as well shows that a refused connection gives the same message as a
		// status 500 reply.
		server.stop();
		server = null;
		failsAndKeepsTheAnswers();
		assertFalse(Files.exists(answers));
	}

	private void failsAndKeepsTheAnswers() {
		AlertDialog dialog = send();
		assertEquals("Your answers could not be sent. Please try again later.",
				shadowOf(dialog).getMessage().toString());
		ok(dialog);
		// Unlike success, confirming a failure leaves what was typed in place.
		assertEquals("Ada Lovelace", view(R.id.id32058162).getText().toString());
	}

	@Test
	public void recreatedActivityShowsTheDialogs() {
		// Recreating first checks that the dialog shown after Send belongs to the new activity,
		// not the destroyed one: its context wraps host.activity() directly.
		host.controller.recreate();
		view(R.id.id12973464).performClick();
		host.settle();
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertSame(host.activity(), ((ContextWrapper) dialog.getContext()).getBaseContext());
	}
}
