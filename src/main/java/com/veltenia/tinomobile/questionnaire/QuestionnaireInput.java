/*
 * Marks a text field with a question id and a required flag read from its layout attributes. The
 * questionnaire manager sends its text as the answer, or reports it as missing when it is empty
 * and required.
 */
package com.veltenia.tinomobile.questionnaire;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.EditText;

/**
 * An input field that can send an answer
 *
 */
public class QuestionnaireInput extends EditText {

	private boolean required;
	/**
	 * Stays 0 when the attribute is absent. It becomes -1 when the attribute is present but is not
	 * an integer.
	 */
	private int questionId;

	public QuestionnaireInput(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(attrs);
	}

	public QuestionnaireInput(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(attrs);
	}

	/**
	 * Attributes are matched by local name only, in any namespace. An unparsable required value
	 * leaves the flag false.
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
	 * Skips init, so the field is optional with id 0 until the setters are called.
	 */
	public QuestionnaireInput(Context context) {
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
