/*
 * Gives the app354 package its own activity class, with all behavior inherited from the shared
 * TinoActivity.
 */
package com.veltenia.tinomobile.app354;

public class TinoActivity extends com.veltenia.tinomobile.TinoActivity {

}
