/*
 * Carries four string resource ids read from its layout attributes. The questionnaire manager uses
 * them as the texts of the missing-answers, progress, success and failure dialogs.
 */
package com.veltenia.tinomobile.questionnaire;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Button;

/**
 * A button that can collect and send up answers
 *
 */
public class QuestionnaireButton extends Button {
	
	/**
	 * Each id stays 0 when its attribute is absent or when the one-argument constructor is used.
	 */
	private int missingmessage;
	private int successmessage;
	private int failedmessage;
	private int loadingmessage;

	public QuestionnaireButton(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(attrs);
	}

	public QuestionnaireButton(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(attrs);
	}

	/**
	 * This constructor does not call init, so every message id stays 0.
	 */
	public QuestionnaireButton(Context context) {
		super(context);
	}

	private void init(AttributeSet attrs) {

		final int atCount = attrs.getAttributeCount();
		for (int i = 0; i < atCount; ++i) {
			String atName = attrs.getAttributeName(i);
			String atValue = attrs.getAttributeValue(i);

			if ("missingmessage".equals(atName)) {
				this.missingmessage = Integer.parseInt(atValue.substring(1));
			} else if ("successmessage".equals(atName)) {
				this.successmessage = Integer.parseInt(atValue.substring(1));
			} else if ("failedmessage".equals(atName)) {
				this.failedmessage = Integer.parseInt(atValue.substring(1));
			} else if ("loadingmessage".equals(atName)) {
				this.loadingmessage = Integer.parseInt(atValue.substring(1));
			}
		}
	}

	public int getMissingmessage() {
		return this.missingmessage;
	}

	public int getSuccessmessage() {
		return this.successmessage;
	}

	public int getFailedmessage() {
		return this.failedmessage;
	}

	public int getLoadingmessage() {
		return this.loadingmessage;
	}
}
