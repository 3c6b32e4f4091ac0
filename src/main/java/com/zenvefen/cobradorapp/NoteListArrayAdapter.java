/*
 * Binds a list of Note objects to rows of the note_list_view layout for a list view. getView
 * inflates a row only when no recycled view is given, caches its child views in a ViewHolder
 * stored as the row's tag, and then fills every field from the Note at that position. A recycled
 * row still carries the last note's state, so strike-through, visibility, background and text
 * colour are reset on each pass before the note's own values apply. The customer id and note id
 * are kept as tags on the name and number views.
 */
package com.zenvefen.cobradorapp;

import android.app.Activity;
import android.content.Context;
import android.graphics.Paint;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.zenvefen.cobradorapp.bl.AppPrefs;
import com.zenvefen.cobradorapp.bl.CustomUtilities;
import com.zenvefen.cobradorapp.bl.Note;

import java.util.ArrayList;

public class NoteListArrayAdapter extends ArrayAdapter <Note> {

    /**
     * Passed unchanged to getDateFormat for both the creation date and the alarm date, so both
     * dates show in one style.
     */
    private final String DATE_DISPLAY_FORMAT = "{DateInstance}";
    private final Context context;
    /**
     * The same list handed to the superclass, so getView indexes the rows the adapter counts.
     */
    private final ArrayList <Note> values;
    private CustomUtilities cu;
    private AppPrefs appPrefs;

    /**
     * Child views of one row, looked up once when the row is inflated and reused on every later
     * bind.
     */
    static class ViewHolder {
        public TextView tvNoteId;
        public TextView tvCustomerName;
        public TextView tvNoteNumber;
        public TextView tvNoteCreationDate;
        public ImageView ivNoteType;
        public TextView tvNoteConcept;
        public TextView tvNoteAlarmDate;
        public TextView tvNoteAmount;
        public TextView tvNoteLevel;
        public ImageView ivNoteLevel;
    }

    /**
     * The context must be an Activity, because getView casts it to reach the layout inflater.
     */
    public NoteListArrayAdapter(Context context, ArrayList <Note> values) {
        super(context, R.layout.note_list_view, values);
        this.context = context;
        this.values = values;
        cu = new CustomUtilities();
        appPrefs = new AppPrefs(context);
    }

    public View getView(int position, View convertView, ViewGroup parent) {

        // Get the single data item from the array list
        Note note = values.get(position);
        ViewHolder viewHolder; // view lookup cache stored in tag

        // A null convertView means there is no recycled row, so a new row is inflated and its
        // holder built. Otherwise the holder saved in the tag is reused.
        if (convertView == null) {

            // Create new view

            // Sets the custom layout for this row element
            LayoutInflater inflater = ((Activity) context).getLayoutInflater();
            convertView = inflater.inflate(R.layout.note_list_view, parent, false);

            viewHolder = new NoteListArrayAdapter.ViewHolder();

            // View holder pattern, prevents useless findViewById() calls
            viewHolder.tvCustomerName = (TextView) convertView.findViewById(R.id.tvCustomerName);
            viewHolder.tvNoteCreationDate = (TextView) convertView.findViewById(R.id.tvNoteCreationDate);
            viewHolder.tvNoteNumber = (TextView) convertView.findViewById(R.id.tvNoteNumber);
            viewHolder.ivNoteType = (ImageView) convertView.findViewById(R.id.ivNoteType);
            viewHolder.tvNoteConcept = (TextView) convertView.findViewById(R.id.tvNoteConcept);
            viewHolder.tvNoteAlarmDate = (TextView) convertView.findViewById(R.id.tvNoteAlarmDate);
            viewHolder.tvNoteAmount = (TextView) convertView.findViewById(R.id.tvNoteAmount);
            viewHolder.tvNoteLevel = (TextView) convertView.findViewById(R.id.tvNoteLevel);
            viewHolder.ivNoteLevel = (ImageView) convertView.findViewById(R.id.ivNoteLevel);

            // Saving the holder as the tag is what lets the else branch below retrieve it when
            // this row is recycled.
            convertView.setTag(viewHolder);
        }
        else {
            viewHolder = (NoteListArrayAdapter.ViewHolder) convertView.getTag();
        }

        // New data
        viewHolder.tvCustomerName.setText(note.getCustomerName());
        viewHolder.tvCustomerName.setTag(note.getCustomerId()); // hidden customer id
        viewHolder.tvNoteNumber.setText(note.getNoteNumber());
        // Type P selects the prospect icon and O the order icon, and any other type falls back to
        // the note icon.
        viewHolder.ivNoteType.setImageDrawable(context.getResources().getDrawable( (note.getType().equals("P") ? R.drawable.ic_option_prospect_mini : (note.getType().equals("O") ? R.drawable.ic_option_order_mini : R.drawable.ic_option_note_mini) ) , context.getTheme()));
        viewHolder.tvNoteNumber.setTag(note.getId()); // hidden note id
        viewHolder.tvNoteNumber.setPaintFlags(viewHolder.tvNoteNumber.getPaintFlags() &~ Paint.STRIKE_THRU_TEXT_FLAG); // Clear strikethrough on every pass because of recycle
        // Status D marks the note number with strike-through. The flag was cleared just above so
        // that a recycled row from a D note does not keep it.
        if (note.getStatus().equals("D")) {
            viewHolder.tvNoteNumber.setPaintFlags(viewHolder.tvNoteNumber.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
        }
        viewHolder.tvNoteCreationDate.setText(cu.getDateFormat(note.getCreation(), DATE_DISPLAY_FORMAT));
        viewHolder.tvNoteConcept.setText(note.getConcept());

        // INVISIBLE keeps the row's layout space. getAlarmDate must not return null, because
        // equals is called on its result, and an empty string leaves the date hidden.
        viewHolder.tvNoteAlarmDate.setVisibility(View.INVISIBLE); // Hides when not applicable
        if (!note.getAlarmDate().equals("")) {
            viewHolder.tvNoteAlarmDate.setText(cu.getDateFormat(note.getAlarmDate(), DATE_DISPLAY_FORMAT));
            viewHolder.tvNoteAlarmDate.setVisibility(View.VISIBLE);
        }

        viewHolder.tvNoteAmount.setVisibility(View.INVISIBLE); // Hides when not applicable
        // Shows the amount only when it is nonzero and the type is not N. For example, an O note
        // with 25.0 shows its amount, an N note with 25.0 shows none, and any note with 0.0 shows
        // none.
        if (note.getAmount() != 0.0 && !note.getType().equals("N")) {
            viewHolder.tvNoteAmount.setText(cu.getFormatAmountWithSymbol(note.getAmount(), note.getCustomerCurrency()));
            viewHolder.tvNoteAmount.setVisibility(View.VISIBLE);
        }

        viewHolder.tvNoteLevel.setText(note.getAlert().label);
        // With this reset, levels 1, 3 and 4 keep the light text colour, and only 0 and 2 switch
        // to dark.
        viewHolder.tvNoteLevel.setBackgroundResource(R.drawable.note_circle_empty); // restarting to default here, to prevent cross updating
        viewHolder.tvNoteLevel.setTextColor(ContextCompat.getColor(context, R.color.note_text_light));

        // Alert level: -1 hides the level circle, 0..4 picks its background
        switch (note.getAlert().level) {
            case 0:
                viewHolder.tvNoteLevel.setVisibility(View.VISIBLE);
                viewHolder.ivNoteLevel.setVisibility(View.GONE);
                viewHolder.tvNoteLevel.setBackgroundResource(R.drawable.note_circle_empty);
                viewHolder.tvNoteLevel.setTextColor(ContextCompat.getColor(context, R.color.note_text_dark));
                break;
            case 1:
                viewHolder.tvNoteLevel.setVisibility(View.VISIBLE);
                viewHolder.ivNoteLevel.setVisibility(View.GONE);
                viewHolder.tvNoteLevel.setBackgroundResource(R.drawable.note_circle_fine);
                break;
            case 2:
                viewHolder.tvNoteLevel.setVisibility(View.VISIBLE);
                viewHolder.ivNoteLevel.setVisibility(View.GONE);
                viewHolder.tvNoteLevel.setBackgroundResource(R.drawable.note_circle_current);
                viewHolder.tvNoteLevel.setTextColor(ContextCompat.getColor(context, R.color.note_text_dark));
                break;
            case 3:
                viewHolder.tvNoteLevel.setVisibility(View.VISIBLE);
                viewHolder.ivNoteLevel.setVisibility(View.GONE);
                viewHolder.tvNoteLevel.setBackgroundResource(R.drawable.note_circle_warning);
                break;
            case 4:
                viewHolder.tvNoteLevel.setVisibility(View.VISIBLE);
                viewHolder.ivNoteLevel.setVisibility(View.GONE);
                viewHolder.tvNoteLevel.setBackgroundResource(R.drawable.note_circle_alert);
                break;
            // Level -1 swaps the text circle for the image view.
            case -1:
                viewHolder.tvNoteLevel.setVisibility(View.GONE);
                viewHolder.ivNoteLevel.setVisibility(View.VISIBLE);
                break;
        }

        //return the view to be used as a list item
        return convertView;
    }

}
