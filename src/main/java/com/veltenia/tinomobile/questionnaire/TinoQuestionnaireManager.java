/*
 * Submits a questionnaire when its button is pressed. handleButton collects answers from the
 * inputs and check boxes under the button's parent. If a required input is empty, it shows the
 * button's missing message. Otherwise it posts the answers as JSON on a background task, then
 * shows the success or failure message; after a successful send, acknowledging the dialog clears
 * the form. Factory keeps one manager and points it at the newest context.
 */
package com.veltenia.tinomobile.questionnaire;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 
 * Collects the answers of a questionnaire and sends them to the server.
 */
public class TinoQuestionnaireManager {

	private static final String LOGTAG = TinoQuestionnaireManager.class.getSimpleName();
	/**
	 * Default target, used only when the system property read at send time is unset.
	 */
	private static final String QUESTIONNAIRE_SERVER = "http://203.0.113.10:7070/tinomobile/android.do";
	/**
	 * Used as the label of the single button on every dialog shown here.
	 */
	private static final String OK = "OK";
	public static final String NAMESPACE = "http://schemas.android.com/apk/res/com.veltenia.tinomobile";

	/**
	 * Replaced on every Factory.getInstance call. All dialogs are built with whichever context was
	 * given last.
	 */
	private Context context;
	/**
	 * One client is shared by all submissions for the life of the manager.
	 */
	private HttpClient httpClient;

	private TinoQuestionnaireManager(Context context) {
		this.context = context;
		this.httpClient = new DefaultHttpClient();
	}

	public void handleButton(final QuestionnaireButton questionnaireButton) {
		ViewParent viewParent = questionnaireButton.getParent();

		if (viewParent instanceof View) {

			// Holds the question ids of required inputs left empty. Only its size is used, to
			// decide whether to send.
			final List<Integer> missing = new LinkedList<Integer>();
			Map<Integer, String> answers = new HashMap<Integer, String>();

			getAnswers(answers, missing, (View) viewParent);

			// A single missing answer blocks the whole submission. The dialog shows only the
			// button's message, not which questions are missing.
			if (missing.size() > 0) {
				AlertDialog.Builder builder = new AlertDialog.Builder(this.context);
				builder.setPositiveButton(OK, new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int id) {
						dialog.dismiss();
					}
				});
				builder.setMessage(questionnaireButton.getMissingmessage());
				builder.create().show();
			} else {

				// onPreExecute and onPostExecute run on the UI thread around doInBackground, so
				// the progress dialog is shown before the network call and dismissed after it.
				new AsyncTask<Map<Integer, String>, Integer, Boolean>() {

					private ProgressDialog dialog;

					@Override
					protected void onPreExecute() {
						this.dialog = ProgressDialog.show(TinoQuestionnaireManager.this.context, "", TinoQuestionnaireManager.this.context.getString(questionnaireButton.getLoadingmessage()), true);
					}

					@Override
					protected Boolean doInBackground(Map<Integer, String>... params) {
						boolean success = true;
						// Exactly one map is passed here. success turns false if any map fails,
						// and a later success never sets it back to true.
						for (Map<Integer, String> answers : params) {
							try {
								JSONObject json = new JSONObject();
								JSONArray questions = new JSONArray();
								// Each entry becomes one object, so a checked box with id 3 yields
								// {"questions":[{"id":3,"value":"true"}]}.
								for (Map.Entry<Integer, String> answer : answers.entrySet()) {
									JSONObject answerJson = new JSONObject();
									answerJson.put("id", answer.getKey().intValue());
									answerJson.put("value", answer.getValue());
									questions.put(answerJson);
								}
								json.put("questions", questions);
								Log.d("questionnaire", json.toString(2));
								// The system property is read on every send, so changing it
								// affects the next submission.
								HttpPost post = new HttpPost(URI.create(System.getProperty("tino.questionnaire.server", QUESTIONNAIRE_SERVER)));
								StringEntity entity = new StringEntity(json.toString(), "UTF-8");
								entity.setContentType("application/json; charset=UTF-8");
								post.setEntity(entity);
								HttpResponse response = TinoQuestionnaireManager.this.httpClient.execute(post);
								int statusCode = response.getStatusLine().getStatusCode();
								// Success needs a 2xx status and a JSON body whose status field is
								// 200. An HTTP 200 with {"status":500} counts as a failure, and a
								// body without a status field throws JSONException, which also
								// counts as a failure.
								if (statusCode >= 200 && statusCode < 300) {
									StringBuffer sb = new StringBuffer();
									BufferedReader br = new BufferedReader(new InputStreamReader(response.getEntity().getContent()));
									String line = null;
									while ((line = br.readLine()) != null) {
										sb.append(line);
									}
									br.close();
									JSONObject responseJson = new JSONObject(sb.toString());
									if (responseJson.getInt("status") != 200) {
										success = false;
									}
								} else {
									success = false;
									if (response.getEntity() != null) {
										// Consuming the body of a failed response releases the
										// connection so that the shared client can reuse it.
										response.getEntity().consumeContent();
									}
								}

							} catch (UnsupportedEncodingException e) {
								Log.e(LOGTAG, e.toString());
								success = false;
							} catch (ClientProtocolException e) {
								Log.e(LOGTAG, e.toString());
								success = false;
							} catch (IOException e) {
								Log.e(LOGTAG, e.toString());
								success = false;
							} catch (JSONException e) {
								Log.e(LOGTAG, e.toString());
								success = false;
							}
						}
						return success;
					}

					@Override
					protected void onPostExecute(final Boolean result) {

						this.dialog.dismiss();
						AlertDialog.Builder builder = new AlertDialog.Builder(TinoQuestionnaireManager.this.context);
						builder.setPositiveButton(OK, new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog, int id) {
								dialog.dismiss();
								// The form is cleared only after a successful send, and only once
								// the user presses OK.
								if (result) {
									clearAnswer((View) questionnaireButton.getParent());
								}
							}
						});
						if (result) {
							builder.setMessage(questionnaireButton.getSuccessmessage());
						} else {
							builder.setMessage(questionnaireButton.getFailedmessage());
						}
						builder.create().show();
					}
				}.execute(answers);
			}
		}
	}

	/**
	 * Walks the tree depth first. A non-empty input is stored as an answer; an empty required
	 * input is added to missing; an empty optional input is skipped. A check box always answers
	 * "true" or "false" and its required flag is ignored. If two views share a question id, the
	 * one visited later overwrites the earlier answer.
	 */
	private void getAnswers(Map<Integer, String> answers, List<Integer> missing, View view) {

		if (view instanceof ViewGroup) {
			ViewGroup viewGroup = (ViewGroup) view;
			for (int i = 0; i < viewGroup.getChildCount(); ++i) {
				getAnswers(answers, missing, viewGroup.getChildAt(i));
			}
		} else if (view instanceof QuestionnaireInput) {
			QuestionnaireInput input = (QuestionnaireInput) view;
			String answer = input.getText().toString();
			int id = input.getQuestionId();
			if (answer != null && answer.length() > 0) {
				answers.put(id, answer);
			} else if (input.isRequired()) {
				missing.add(id);
			}
		} else if (view instanceof QuestionnaireCheckBox) {
			QuestionnaireCheckBox input = (QuestionnaireCheckBox) view;
			int id = input.getQuestionId();
			answers.put(id, Boolean.toString(input.isChecked()));
		}
	}

	/**
	 * Uses the same traversal as getAnswers, so every view that can supply an answer is reset:
	 * inputs to empty and check boxes to unchecked.
	 */
	private void clearAnswer(View view) {

		if (view instanceof ViewGroup) {
			ViewGroup viewGroup = (ViewGroup) view;
			final int viewCount = viewGroup.getChildCount();
			for (int i = 0; i < viewCount; ++i) {
				clearAnswer(viewGroup.getChildAt(i));
			}
		} else if (view instanceof QuestionnaireInput) {
			QuestionnaireInput questionnaireInput = (QuestionnaireInput) view;
			questionnaireInput.setText("");
		} else if (view instanceof QuestionnaireCheckBox) {
			QuestionnaireCheckBox questionnaireCheckBox = (QuestionnaireCheckBox) view;
			questionnaireCheckBox.setChecked(false);
		}
	}

	/**
	 * Get the instance of the manager
	 */
	public static class Factory {

		/**
		 * The single manager, created on first request.
		 */
		private static TinoQuestionnaireManager questionnaireManager;

		/**
		 * Get the instance of the manager
		 * 
		 * @param context
		 * @return the manager
		 */
		public synchronized static TinoQuestionnaireManager getInstance(Context context) {
			// Built only once, so the HTTP client created in the constructor is kept across
			// activities.
			if (questionnaireManager == null) {
				questionnaireManager = new TinoQuestionnaireManager(context);
			}
			// Dialogs belong to the activity that asks now, not to one that is gone.
			questionnaireManager.context = context;
			return questionnaireManager;
		}
	}
}
