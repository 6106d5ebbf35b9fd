/*
 * Renders HistorialCell items as rows of the list_item_historial_v2 layout, building a new row for
 * every getView call. Each row shows the decoded image or a fallback icon chosen by URL, an
 * optional favorite mark, the campaign label and the timestamp text.
 */
package dte.com.DTEScanner;

import android.app.Activity;
import android.graphics.BitmapFactory;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.List;
import java.util.Objects;

public class HistorialCellListAdapter extends ArrayAdapter<HistorialCell> {
    /**
     * Reassigned for each row built, so after a call these point at the views of the most recent
     * row.
     */
    private ImageView image_1;
    private ImageView image_2;

    public HistorialCellListAdapter(Activity context, List<HistorialCell> items) {
        super(context, 0, items);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        Activity activity = (Activity) getContext();
        // convertView is not reused, so each call inflates a fresh row from the layout.
        View rowView = activity.getLayoutInflater().inflate(R.layout.list_item_historial_v2, null);
        HistorialCell celda = getItem(position);
        image_1 = rowView.findViewById(R.id.image_1);
        try {
            // requireNonNull turns a failed decode, which returns null, into an exception. Null
            // bytes, empty arrays and corrupt data therefore all reach the catch block.
            image_1.setImageBitmap(Objects.requireNonNull(BitmapFactory.decodeByteArray(celda.getImagen(), 0, celda.getImagen().length)));
        } catch (Exception e) {
            // YouTube or Vimeo URLs get the camera icon; any other URL gets the web icon.
            if (celda.getQR().contains("youtube.com") || celda.getQR().contains("vimeo.com")) {
                image_1.setImageResource(R.drawable.iconocamara);
            } else {
                image_1.setImageResource(R.drawable.iconoweb);
            }
        }
        image_2 = rowView.findViewById(R.id.image_2);
        // Without a favorite mark, image_2 keeps whatever image the layout gives it.
        if (celda.getFavorite() != null) {
            if (celda.getFavorite().contains("1")) {
                image_2.setImageResource(R.drawable.registropaloma);
            }
        }
        TextView text_1 = rowView.findViewById(R.id.text_1);
        // A null campaign and the literal text "(null)" both show "Nuevo", matching the database
        // column default.
        if (celda.getCampaign() == null) {
            text_1.setText("Nuevo");
        } else if (celda.getCampaign().contains("(null)")) {
            text_1.setText("Nuevo");
        } else {
            text_1.setText(celda.getCampaign());
        }
        TextView text_2 = rowView.findViewById(R.id.text_2);
        text_2.setText(celda.getFecha());
        return rowView;
    }
}
