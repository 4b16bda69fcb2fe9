/*
 * Builds a labelled input field that checks its text against a regular expression, by default one
 * or more ASCII letters or digits. Valid text colors the tip with the below color and hides the
 * clear icon. Invalid text uses the read color and shows the icon, which empties the field. Checks
 * run on each text change after the first, on setText and on checkInput, and every regex check
 * reports its result to an optional InputCorrectCallback.
 */
package com.lanberio.duobeiyunpaasdemo.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lanberio.duobeiyunpaasdemo.R;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class TipEdittext extends RelativeLayout {

    private TextView tvTips;
    private ImageView ivTips;
    private EditText edShuru;
    private InputCorrectCallback correctCallback;

    /**
     * Matches positive whole numbers without a leading zero: "42" passes, while "0" and "042"
     * fail.
     */
    public static final String CONST_CHANNEL_UID_REG = "^[1-9]\\d*$";
    /**
     * One or more ASCII letters or digits; the empty string fails.
     */
    public static final String CONST_CHANNEL_ID_REG = "^[A-Za-z0-9]+$";

    public String CHANNELID_REG = CONST_CHANNEL_ID_REG;
    private String normalTips;
    private String hints;
    private int imageResourse;
    private ImageView iv_tips_title;
    /**
     * Makes afterTextChanged skip the first text change after inflation without validating it.
     */
    private boolean isfirst = true;

    public TipEdittext(Context context) {
        this(context, null);
    }

    public TipEdittext(Context context, AttributeSet attrs) {
        super(context, attrs);
        TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.tip_edittext);
        normalTips = typedArray.getString(R.styleable.tip_edittext_normal_tips);
        hints = typedArray.getString(R.styleable.tip_edittext_hint);
        // 0 when the attribute is absent; setBackgroundResource(0) then removes the title
        // background.
        imageResourse = typedArray.getResourceId(R.styleable.tip_edittext_image_resourse, 0);
        typedArray.recycle();
        init();
    }

    private void init() {
        View view = LayoutInflater.from(getContext()).inflate(R.layout.widget_tip_edit_layout, this);
        tvTips = view.findViewById(R.id.tv_tips);
        ivTips = view.findViewById(R.id.iv_tips);
        iv_tips_title = view.findViewById(R.id.iv_tips_title);
        edShuru = view.findViewById(R.id.et_shuru);
        tvTips.setText(normalTips);
        iv_tips_title.setBackgroundResource(imageResourse);
        edShuru.setHint(hints);

        TextWatcher textWatcher = new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                if (isfirst) {
                    isfirst = false;
                    return;
                }
                if (!checked(s.toString())) {
                    showTips(false);
                } else {
                    showTips(true);
                }
            }
        };

        edShuru.addTextChangedListener(textWatcher);
        edShuru.setOnFocusChangeListener(new OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                setBackgroundResource(hasFocus ? R.drawable.message_input_bg : R.drawable.edit_lines_nomal);
            }
        });

        ivTips.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                // Clearing fires afterTextChanged with "", which both shown patterns reject, so
                // the tips switch to or stay in the invalid state.
                edShuru.setText("");
            }
        });

    }

    public void setCorrectCallback(InputCorrectCallback callback) {
        this.correctCallback = callback;
    }

    /**
     * setFilters replaces any existing filters with this single length limit.
     */
    public void setEditTextMaxCount(int count) {
        if (edShuru == null)
            return;
        edShuru.setFilters(new InputFilter[]{new InputFilter.LengthFilter(count)});
    }

    public boolean checkInput() {
        // Empty text is rejected before checked() runs, so the callback is not told about it;
        // otherwise the regex result decides.
        if (!"".equals(edShuru.getText().toString()) && checked(edShuru.getText().toString())) {
            showTips(true);
            return true;
        }
        showTips(false);
        return false;
    }

    public void setInputTypeNum(){
        if(edShuru == null) {
            return;
        }
        edShuru.setInputType(InputType.TYPE_CLASS_NUMBER);
    }

    public void setText(String str) {
        if(edShuru == null) {
            return ;
        }
        if (!"".equals(str) || str != null) {
            edShuru.setText(str);
        }
        if (!checked(str)) {
            showTips(false);
        } else {
            showTips(true);
        }
    }

    public String getText() {
        return edShuru.getText().toString().trim();
    }

    /**
     * 校验格式
     * @param str
     */
    public void checkRegular(String str) {
        // Takes effect at the next check; the current text is not revalidated.
        CHANNELID_REG = str;
    }

    private boolean checked(String input) {
        // matches() needs the whole string to fit, so "ab1!" fails the default pattern even though
        // it starts with valid characters.
        Pattern p = Pattern.compile(CHANNELID_REG);
        Matcher m = p.matcher(input);
        boolean isValid = m.matches();
        if (null != correctCallback) {
            correctCallback.isCorrect(isValid);
        }
        return isValid;
    }

    private void showTips(boolean flag) {
        if (flag) {
            tvTips.setTextColor(getResources().getColor(R.color.below));
            ivTips.setVisibility(GONE);
        } else {
            tvTips.setTextColor(getResources().getColor(R.color.read));
            ivTips.setVisibility(VISIBLE);
        }
    }

    /**
     * isCorrect receives the result of each regex check, including those made while typing.
     */
    public interface InputCorrectCallback {
        void isCorrect(boolean flag);
    }

}
