/*
 * Marks a check box with a question id and a required flag read from its layout attributes. The
 * questionnaire manager always sends its checked state as the answer for that id.
 */
package com.veltenia.tinomobile.questionnaire;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.CheckBox;

/**
 * A check box that can send an answer
 *
 */
public class QuestionnaireCheckBox extends CheckBox {

	private boolean required;
	/**
	 * Stays 0 when the attribute is absent. It becomes -1 when the attribute is present but is not
	 * an integer.
	 */
	private int questionId;

	public QuestionnaireCheckBox(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(attrs);
	}

	public QuestionnaireCheckBox(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(attrs);
	}

	/**
	 * Attributes are matched by local name only, in any namespace. The last matching attribute
	 * wins.
	 */
	private void init(AttributeSet attrs) {

		final int atCount = attrs.getAttributeCount();
		for (int i = 0; i < atCount; ++i) {
			String atName = attrs.getAttributeName(i);

			if ("required".equals(atName)) {
				this.required = attrs.getAttributeBooleanValue(i, false);
			} else if ("questionId".equals(atName)) {
				this.questionId = attrs.getAttributeIntValue(i, -1);
			}
		}
	}

	/**
	 * Skips init, so the flag stays false and the id stays 0 until the setters are called.
	 */
	public QuestionnaireCheckBox(Context context) {
		super(context);
	}

	public boolean isRequired() {
		return this.required;
	}

	public void setRequired(boolean required) {
		this.required = required;
	}

	public int getQuestionId() {
		return this.questionId;
	}

	public void setQuestionId(int questionId) {
		this.questionId = questionId;
	}
}
