/*
 * Shows the app's pages in a TinoViewFlipper and drives navigation and music through URIs
 * delivered as intents, including intents it starts for its own class. onNewIntent dispatches on
 * the URI scheme. "page" URIs move between pages tracked by the shared TinoApplication and choose
 * a transition. "play" binds to MusicPlayer and plays a raw resource, and "pause" toggles
 * playback. The current page id is saved in the instance state and restored through
 * TinoApplication on recreation. The back key and the splash timeout navigate by starting this
 * activity class with a "page:" URI, while menu items go to TinoActionResolver.
 */
package com.veltenia.tinomobile;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.IBinder;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import com.veltenia.tinomobile.action.TinoActionResolver;
import com.veltenia.tinomobile.app354.R;
import com.veltenia.tinomobile.questionnaire.QuestionnaireButton;
import com.veltenia.tinomobile.questionnaire.TinoQuestionnaireManager;

public class TinoActivity extends Activity {

    public static final String PAUSE = "pause";
    public static final String PLAY = "play";
    public static final String PAGE = "page";
    /**
     * Keywords accepted as the scheme-specific part of a "page:" URI; any other part is taken as a
     * layout id or a layout name.
     */
    public static final String NEXT = "_next";
    public static final String PREV = "_prev";
    public static final String BACK = "_back";
    public static final String EXIT = "_exit";
    /**
     * Bundle key for the saved page; it shares the value "page" with the PAGE scheme but is used
     * only with the Bundle.
     */
    private static final String CURRENT_PAGE = "page";

    private TinoViewFlipper flipper;
    private TinoApplication application;
    private TinoActionResolver actionResolver;
    private TinoQuestionnaireManager questionnaireManager;
    private ServiceConnection musicPlayerConnection;
    private MusicPlayer.Client musicPlayerClient;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        flipper = new TinoViewFlipper(this);
        setContentView(flipper);

        try {
            // Shared singletons; any failure building them, such as parsing the pages XML, aborts
            // creation as a RuntimeException.
            application = TinoApplication.Factory.getInstance(this);
            actionResolver = TinoActionResolver.Factory.getInstance(this);
            questionnaireManager = TinoQuestionnaireManager.Factory.getInstance(this);
        } catch (Exception exception) {
            throw new RuntimeException(exception);
        }

        // On recreation the saved page is restored and shown with a null intent, so the launch
        // intent is not replayed.
        if (savedInstanceState != null) {
            application.setCurrentPage(savedInstanceState.getInt(CURRENT_PAGE));
            onNewIntent(null);
        } else {
            onNewIntent(getIntent());
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // With no intent or no URI data the scheme defaults to "page", which only redisplays the
        // current page when the flipper is still empty.
        String scheme = PAGE;

        if (intent != null && intent.getData() != null) {
            scheme = intent.getScheme();
        }
        if (PAGE.equals(scheme)) {
            // -1 means no transition was chosen from a URI.
            int transition = -1;
            int currentPage = application.getCurrentPage();
            int page = currentPage;

            if (intent != null) {
                Uri uri = intent.getData();
                if (uri != null) {
                    String spart = uri.getSchemeSpecificPart();
                    if (EXIT.equals(spart)) {
                        // Exit leaves the page unchanged, so nothing new is shown unless the
                        // flipper is empty.
                        moveTaskToBack(isTaskRoot());
                    } else if (NEXT.equals(spart)) {
                        page = application.getNextPage();
                        transition = TinoViewFlipper.RIGHT;
                    } else if (PREV.equals(spart)) {
                        page = application.getPrevPage();
                        transition = TinoViewFlipper.LEFT;
                    } else if (BACK.equals(spart)) {
                        page = application.getLastPage();
                        transition = TinoViewFlipper.LEFT;
                    } else {
                        try {
                            // A numeric part is used directly as a layout id; any other part is
                            // resolved as a layout name.
                            page = Integer.parseInt(spart);
                        } catch (NumberFormatException exc) {
                            page = application.getPageId(uri.getSchemeSpecificPart());
                        }
                        transition = TinoViewFlipper.DOWN;
                    }
                }
            }
            // A page is shown only when it differs from the current one or when nothing is shown
            // yet, after a first launch or recreation.
            if (flipper.getChildCount() == 0 || page != currentPage) {
                // Leaving an introduction page or the main page always uses DOWN, overriding the
                // transition from the URI. Arriving at the main page otherwise uses UP.
                if (application.isIntroductionPage(currentPage) || currentPage == application.getMainPage()) {
                    transition = TinoViewFlipper.DOWN;
                } else if (page == application.getMainPage()) {
                    transition = TinoViewFlipper.UP;
                }
                flipper.showPage(page, transition);
                // Set after showing the page, and this call also updates the back history kept by
                // TinoApplication.
                application.setCurrentPage(page);
                if (application.isSplashPage(page)) {
                    new AsyncTask<Void, Void, Void>() {
                        @Override
                        protected Void doInBackground(Void... params) {
                            try {
                                Thread.sleep(3000);
                            } catch (InterruptedException exc) {
                            }
                            return null;
                        }

                        @Override
                        protected void onPostExecute(Void result) {
                            // Checked again after the 3 second wait, so the splash only advances
                            // when the user has not moved on in the meantime.
                            if (application.isSplashPage(application.getCurrentPage())) {
                                Intent intent = new Intent(TinoActivity.this, TinoActivity.this.getClass());
                                intent.setData(Uri.parse("page:_next"));
                                startActivity(intent);
                            }
                        }
                    }.execute();
                }
            }
        } else if (PLAY.equals(scheme)) {
            int resource;
            try {
                // The scheme-specific part is either a numeric raw id or a raw resource name
                // resolved through R.class.
                resource = Integer.parseInt(intent.getData().getSchemeSpecificPart());
            } catch (Exception exc) {
                resource = ResourceUtils.getResourceByName(R.class, "raw", intent.getData().getSchemeSpecificPart());
            }
            // Final copy so the anonymous connection can play the resource once it is bound.
            final int r = resource;
            // The first play binds the service and plays from onServiceConnected; later plays go
            // straight to the bound client.
            if (musicPlayerClient == null) {
                // A binding still waiting for its connection gives way to this one.
                if (musicPlayerConnection != null) {
                    unbindService(musicPlayerConnection);
                }
                musicPlayerConnection = new ServiceConnection() {
                    @Override
                    public void onServiceConnected(ComponentName name, IBinder service) {
                        musicPlayerClient = (MusicPlayer.Client)service;
                        musicPlayerClient.play(r);
                    }

                    @Override
                    public void onServiceDisconnected(ComponentName name) {
                    }
                };
                bindService(new Intent(this, MusicPlayer.class), musicPlayerConnection, Context.BIND_AUTO_CREATE);
            } else {
                musicPlayerClient.play(r);
            }
        } else if (PAUSE.equals(scheme)) {
            // A pause before the service is bound is ignored.
            if (musicPlayerClient != null) {
                musicPlayerClient.pause();
            }
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Client.pause toggles, so it is called only while music is playing, to stop it when the
        // activity leaves the screen.
        if (musicPlayerClient != null && musicPlayerClient.isPlaying()) {
            musicPlayerClient.pause();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Unbinding lets MusicPlayer release its player once no bindings remain.
        if (musicPlayerConnection != null) {
            unbindService(musicPlayerConnection);
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean result = true;
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // Away from the main page, back sends "page:_back", which follows the history; on the
            // main page the task goes to the background instead of the activity finishing.
            if (application.getCurrentPage() != application.getMainPage()) {
                Intent intent = new Intent(this, getClass());
                intent.setData(Uri.parse("page:_back"));
                startActivity(intent);
            } else {
                moveTaskToBack(isTaskRoot());
            }
        } else {
            result = super.onKeyDown(keyCode, event);
        }
        return result;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Menu items go to the action resolver first, and to default handling only when it returns
        // false.
        boolean result = actionResolver.runAction(this, item.getItemId());

        if (!result) {
            result = super.onOptionsItemSelected(item);
        }

        return result;
    }

    /**
     * Public method taking a View, the signature that layout onClick handlers need; only
     * QuestionnaireButton views are forwarded, others are ignored.
     */
    @SuppressWarnings("UnusedDeclaration")
    public void handleButton(View view) {
        if (view instanceof QuestionnaireButton) {
            questionnaireManager.handleButton((QuestionnaireButton)view);
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Read back in onCreate to restore the page after recreation.
        outState.putInt(CURRENT_PAGE, application.getCurrentPage());
    }
}
