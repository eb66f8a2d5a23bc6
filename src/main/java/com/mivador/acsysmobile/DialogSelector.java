/*
 * Shows a single-choice list in a Dialog, with one clickable label per entry of a label array. A
 * click reports the label and the code at the same index to a DialogSelectorListener, then
 * dismisses. Rows are built only when the Dialog is first created. The arrays must therefore be
 * set before the first show, and later setArrays calls do not change the rows. The title is reread
 * on every show and hidden when null.
 */
package com.mivador.acsysmobile;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

public class DialogSelector {

    Context mContext = null;
    DialogSelectorListener mDialogSelectorListener = null;
    String mTitle = null;
    String[] mArray = null;
    String[] mCodeArray = null;
    Dialog mDialog = null;

    View customIPView = null;
    TextView txtTitle = null;

    public DialogSelector(Context context, DialogSelectorListener mDialogSelectorListener) {
        initDialog(context, mDialogSelectorListener);
    }

    public DialogSelector(String mTitle, Context context, DialogSelectorListener mDialogSelectorListener) {

        // initDialog resets mTitle to null, so the title must be assigned after it.
        initDialog(context, mDialogSelectorListener);
        this.mTitle = mTitle;
    }

    public void initDialog(Context context, DialogSelectorListener mDialogSelectorListener) {
        mTitle = null;
        mContext = context;
        this.mDialogSelectorListener = mDialogSelectorListener;
    }

    public void setTitle(String mTitle) {
        this.mTitle = mTitle;
    }

    /**
     * The code array is indexed with the same position as the label array. It must be at least as
     * long as the label array.
     */
    public void setArrays(int labelArrayId, int codeArrayId) {
        mArray = mContext.getResources().getStringArray(labelArrayId);
        mCodeArray = mContext.getResources().getStringArray(codeArrayId);
    }

    public void setArrays(String[] arrays, String[] codeArrays) {
        mArray = arrays;
        mCodeArray = codeArrays;
    }

    @SuppressLint("ResourceType")
    public void show() {
        // Everything inside this block runs once per selector, including inflating one row for
        // each label.
        if (mDialog == null) {
            mDialog = new Dialog(mContext);
            mDialog.setContentView(R.layout.dialog_language);
            final LinearLayout listLayout = mDialog.findViewById(R.id.listview);
            listLayout.removeAllViews();
            // Each row is 90% of the screen width; for example, 1080 px gives 972 px.
            int widthLayout = (int) (mContext.getResources().getDisplayMetrics().widthPixels * 0.90f);
            listLayout.setMinimumWidth(widthLayout);
            View.OnClickListener listener = new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // With no listener, a click does nothing and the dialog stays open.
                    if (mDialogSelectorListener != null) {
                        // Each label's id is its index in the arrays
                        int pos = view.getId();

                        // If setArrays later installs a shorter label array, a click past its end
                        // only dismisses.
                        if (pos < mArray.length) {
                            mDialogSelectorListener.onItemClicked(view.getId(), mArray[pos], mCodeArray[pos]);
                        }
                        dismiss();
                    }
                }
            };
            for (int i = 0; i < mArray.length; i++) {
                View mView = View.inflate(mContext, R.layout.dialog_language_text, null);
                TextView label = mView.findViewById(R.id.label);
                label.setText(mArray[i]);
                // The id goes on the label rather than the inflated row, because the label is the
                // view that receives the click.
                label.setId(i);
                label.setWidth(widthLayout);
                label.setOnClickListener(listener);
                listLayout.addView(mView);
            }
        }

        // The title is reapplied on every show, so setTitle between shows takes effect.
        txtTitle = mDialog.findViewById(R.id.txtTitle);
        txtTitle.setText(mTitle);
        if (mTitle != null) {
            txtTitle.setVisibility(View.VISIBLE);
        } else {
            txtTitle.setVisibility(View.GONE);
        }
        mDialog.show();
    }


    public void showCustomIP() {
        if (customIPView != null) {
            View mView = customIPView.findViewById(R.id.layoutCustom);
            mView.setVisibility(View.VISIBLE);
        }
    }


    public void dismiss() {
        if (mDialog != null) {
            mDialog.dismiss();
        }
    }

    public interface DialogSelectorListener {
        public void onItemClicked(int position, String value, String code);
    }
}
