/*
 * Supplies the text rows of a spinner on the payment form. The closed view and each drop-down row
 * are built the same way: a layout and a text view are looked up by name, and the string at that
 * position is shown.
 */
package unnamed;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

public final class CustomSpinnerAdapter extends ArrayAdapter<String>
{
    private TransactionData form;
    private String[] items;

    public CustomSpinnerAdapter(TransactionData form, Context context, int resource, String[] objects) {
        super(context, resource, objects);
        this.form = form;
        items = objects;
    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        return createView(position, parent);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        return createView(position, parent);
    }

    /**
     * Layout and view ids are resolved by name through the form's activity resources at run time.
     * convertView is ignored, so every call inflates a new row. Passing parent with attach set to
     * false gives the row its layout params without adding it to parent.
     */
    private View createView(int position, ViewGroup parent) {

    	View itemView = form.activity.getLayoutInflater().inflate(form.activity.getResources().getIdentifier("custom_spinner", "layout", form.activity.getPackageName()), parent, false);
    	TextView itemText = (TextView) itemView.findViewById(form.activity.getResources().getIdentifier("spinner_textView", "id", form.activity.getPackageName()));
    	itemText.setText(items[position]);
        return itemView;
    }

}
