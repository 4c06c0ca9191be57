/*
 * Adapter that turns a list of ListItem into rows for a list or spinner, choosing per item a
 * one-line layout with the name or a two-line layout with name and description. getView builds the
 * list or closed-spinner row. getDropDownView builds dropdown rows, which also stretch and center
 * their text.
 */
package py.com.mambo.encuestaroemmers;

import android.content.Context;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.ArrayList;

public class MyAdapter extends ArrayAdapter {
    Context context;
    /**
     * The same list handed to the superclass, so the row count comes from super while each row's
     * data is read from here by position.
     */
    ArrayList<ListItem> contentArray;
    public MyAdapter(Context context, ArrayList<ListItem> array) {
        // Layout resource 0 because neither view method uses the default inflation; each inflates
        // its own layout.
        super(context, 0, array);
        this.context = context;
        this.contentArray = array;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ListItem listItem = this.contentArray.get(position);

        // convertView is not reused: a new row is inflated on every call.
        View view = null;

        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        // Any non-null description, even an empty string, takes the two-line layout here, which
        // leaves its second line blank.
        if(listItem.getDescription() != null){
            view = inflater.inflate(R.layout.charla_adapter_layout, parent, false);
            TextView textView = view.findViewById(R.id.layoutText);
            textView.setText(listItem.getName());
            TextView textView2 = view.findViewById(R.id.layoutText2);
            textView2.setText(listItem.getDescription());
        }else{
            view = inflater.inflate(R.layout.myadapterlayout, parent, false);
            TextView textView = view.findViewById(R.id.layoutText);
            textView.setText(listItem.getName());
        }

        return view;
    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        ListItem listItem = this.contentArray.get(position);
        View view = null;
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Only non-empty descriptions get the two-line layout; a null one, as in getView, gets the
        // one-line layout.
        Log.d("description", "" + listItem.getDescription());
        if(listItem.getDescription() != null && listItem.getDescription().length() > 0){
            view = inflater.inflate(R.layout.charla_adapter_layout, parent, false);
            TextView textView = view.findViewById(R.id.layoutText);
            // Full width plus centered gravity puts the name in the middle of the dropdown row.
            textView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT,ViewGroup.LayoutParams.WRAP_CONTENT));
            textView.setGravity(Gravity.CENTER);
            textView.setText(listItem.getName());
            TextView textView2 = view.findViewById(R.id.layoutText2);
            textView2.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT,ViewGroup.LayoutParams.WRAP_CONTENT));
            textView2.setGravity(Gravity.CENTER);
            textView2.setText(listItem.getDescription());
        }else{
            view = inflater.inflate(R.layout.myadapterlayout, parent, false);
            TextView textView = view.findViewById(R.id.layoutText);
            textView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT,ViewGroup.LayoutParams.WRAP_CONTENT));
            textView.setGravity(Gravity.CENTER);
            textView.setText(listItem.getName());

        }

        return view;
    }
}
