/*
 * Builds list rows for templates, each with a radio button holding the name and frame buttons for
 * edit, show and expand. The row whose id equals the selected id is checked and shows edit and
 * show, while every other row shows only expand. Clicks on the radio and frames are forwarded to
 * the parent ListView's performItemClick, so the list's item-click listener handles them, and each
 * of these views carries position and template-id tags refreshed on every bind.
 */
package com.zenvefen.cobradorapp;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RadioButton;

import com.zenvefen.cobradorapp.bl.AppPrefs;
import com.zenvefen.cobradorapp.bl.Template;

import java.util.ArrayList;

@SuppressWarnings("SameReturnValue")
public class TemplateListArrayAdapter extends ArrayAdapter<Template> {

        private final Context context;
        private final ArrayList<Template> values;
        /**
         * Id of the currently selected template, compared to each row's id to decide which row is
         * checked.
         */
        private final double selected;
        private AppPrefs appPrefs;

        /**
         * Caches the row's child views in the row's tag so recycled rows skip findViewById.
         */
        static class ViewHolder {
            public RadioButton rbTemplateName;
            public ImageView ivTemplateEdit;
            public ImageView ivTemplateShow;
            public ImageView ivTemplateExpand;
            public FrameLayout flTemplateEdit;
            public FrameLayout flTemplateShow;
            public FrameLayout flTemplateExpand;
        }

        public TemplateListArrayAdapter(Context context, ArrayList<Template> values, double selected) {
            super(context, R.layout.template_list_view, values);
            this.context = context;
            this.values = values;
            this.selected = selected;
            this.appPrefs = new AppPrefs(context);
        }

        @Override
        public View getView(final int position, View convertView, final ViewGroup parent) {
            final Template rowItem = values.get(position);

            View rowView = convertView;
            if (rowView == null) {
                LayoutInflater inflater = ((Activity) context).getLayoutInflater();
                rowView = inflater.inflate(R.layout.template_list_view, parent, false);

                // Configure view holder
                final ViewHolder viewholder = new ViewHolder();
                viewholder.rbTemplateName = (RadioButton) rowView.findViewById(R.id.rbTemplateName);
                viewholder.ivTemplateEdit = (ImageView) rowView.findViewById(R.id.ivTemplateEdit);
                viewholder.ivTemplateShow = (ImageView) rowView.findViewById(R.id.ivTemplateShow);
                viewholder.ivTemplateExpand = (ImageView) rowView.findViewById(R.id.ivTemplateExpand);
                viewholder.flTemplateEdit = (FrameLayout) rowView.findViewById(R.id.flTemplateEdit);
                viewholder.flTemplateShow = (FrameLayout) rowView.findViewById(R.id.flTemplateShow);
                viewholder.flTemplateExpand = (FrameLayout) rowView.findViewById(R.id.flTemplateExpand);

                // Listeners are attached only when a row is first inflated, so the position they
                // pass is the one from that first bind; the key_position and key_id tags set below
                // carry the row's current values.
                viewholder.rbTemplateName.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        ((ListView) parent).performItemClick(v, position, 0);
                    }});
                viewholder.flTemplateExpand.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        ((ListView) parent).performItemClick(v, position, 0);
                    }});
                viewholder.flTemplateEdit.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        ((ListView) parent).performItemClick(v, position, 0);
                    }});
                viewholder.flTemplateShow.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        ((ListView) parent).performItemClick(v, position, 0);
                    }});

                // Store holder with view
                rowView.setTag(viewholder);
            }

            // Fill data
            ViewHolder holder = (ViewHolder) rowView.getTag();
            holder.rbTemplateName.setText(rowItem.getName());

            //Muestra los elementos del listview...
            holder.flTemplateEdit.setVisibility(View.VISIBLE);
            holder.flTemplateShow.setVisibility(View.VISIBLE);
            holder.flTemplateExpand.setVisibility(View.VISIBLE);

            holder.ivTemplateEdit.setImageResource(R.drawable.baseline_edit_24);
            if(!rowItem.getEnableEdit()){
                // Templates that cannot be edited show the edit-off icon but keep the frame
                // clickable.
                holder.ivTemplateEdit.setImageResource(R.drawable.baseline_edit_off_24);
            }

            // Guarda posicion e id de la plantilla en cada view que dispara eventos
            setTagsToViews(holder.rbTemplateName, position, rowItem.getId());
            setTagsToViews(holder.flTemplateEdit, position, rowItem.getId());
            setTagsToViews(holder.flTemplateShow, position, rowItem.getId());
            setTagsToViews(holder.flTemplateExpand, position, rowItem.getId());

            holder.rbTemplateName.setChecked(false);
            // Exact double comparison; only the row with the same id as selected is treated as
            // chosen.
            if (selected == rowItem.getId()) {
                holder.rbTemplateName.setChecked(true);

                // Marca como seleccionado en contenido del listview
                holder.flTemplateExpand.setVisibility(View.GONE);

            } else {
                holder.flTemplateEdit.setVisibility(View.GONE);
                holder.flTemplateShow.setVisibility(View.GONE);
            }

            return rowView;
        }

        /**
         * Stores position and template id under separate tag keys so a click handler can read them
         * from the view it receives.
         */
        private void setTagsToViews(View triggerView, int position, double templateId) {
            triggerView.setTag(R.id.key_position, position);
            triggerView.setTag(R.id.key_id, templateId);

        }
}
