/*
 * Fills a RecyclerView with CaseItem rows ordered by latestDateTime, then caseOrderNumber, both
 * descending. Each bound row shows the case fields, with the date-time passed through
 * Global.formatDateTime. A tap on a row reports that row's caseKey to the ItemClickListener.
 * search() narrows the same list by rebuilding the query and redrawing all rows.
 */
package eu.jalsavex.sosdahfotoapp.models;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import eu.jalsavex.sosdahfotoapp.Global;
import eu.jalsavex.sosdahfotoapp.R;

import io.realm.Case;
import io.realm.Realm;
import io.realm.RealmQuery;
import io.realm.RealmResults;
import io.realm.Sort;

import java.util.StringTokenizer;

/**
 * Lists cases newest first from a Realm instance opened in onAttachedToRecyclerView() and closed in onDetachedFromRecyclerView(); search() must
 * only run between those two calls.
 */
public class CaseListAdapter extends RecyclerView.Adapter<CaseListAdapter.CaseViewHolder> {

    private RealmResults<CaseItem> cases;
    private final Context context;
    private Realm realm;

    /**
     * Gets the caseKey of each tapped row; it is called without a null check, so it must be set.
     */
    private ItemClickListener clickListener;

    public CaseListAdapter(Context context, ItemClickListener listener){
        this.context = context;
        this.clickListener = listener;
    }

    @Override
    public int getItemCount() {
        // cases stays null until onAttachedToRecyclerView() has run, so this throws if called before then.
        return cases.size();   // the no. of items in the list
    }

    @Override
    public void onAttachedToRecyclerView(RecyclerView recyclerView) {
        super.onAttachedToRecyclerView(recyclerView);

        realm = Realm.getDefaultInstance();
        RealmQuery<CaseItem> realmQuery = realm.where(CaseItem.class);
        // caseOrderNumber decides the order only between cases whose latestDateTime is equal.
        // Reattaching requeries, which also drops any search filter that was in place.
        cases = realmQuery.sort(new String[] { "latestDateTime", "caseOrderNumber" }, new Sort[] { Sort.DESCENDING, Sort.DESCENDING }).findAll();
    }

    @Override
    public void onDetachedFromRecyclerView(RecyclerView recyclerView) {
        super.onDetachedFromRecyclerView(recyclerView);
        // After this, cases belongs to a closed Realm and must not be read until the next attach
        // reopens it and requeries.
        realm.close();
    }

    @Override
    public void onBindViewHolder(CaseListAdapter.CaseViewHolder holder, int i) {
        CaseItem item = cases.get(i);
        // A null item leaves the recycled views showing their previous texts.
        if (item!=null) {
            Global global = new Global();

            holder.caseNumberText.setText(item.getCaseNumber());
            holder.caseOrderNumberText.setText(item.getCaseOrderNumber());
            holder.latestDateTimeText.setText(global.formatDateTime(item.getLatestDateTime()));
            holder.regNoText.setText(item.getRegNo());
            holder.brandText.setText(item.getBrand());
            holder.modelText.setText(item.getModel());
            holder.seriesText.setText(item.getSeries());
            holder.colourText.setText(item.getColour());
        }
    }

    @Override
    public CaseViewHolder onCreateViewHolder(ViewGroup viewGroup, int position) {
        // attachToRoot is false because the RecyclerView adds the row view itself.
        View view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.cell_case_list_case, viewGroup, false);
        return new CaseViewHolder(view);
    }

    /**
     * Not static, so click handling can read the adapter's current cases and clickListener.
     */
    class CaseViewHolder extends RecyclerView.ViewHolder {
        TextView caseNumberText;
        TextView caseOrderNumberText;
        TextView latestDateTimeText;
        TextView regNoText;
        TextView brandText;
        TextView modelText;
        TextView seriesText;
        TextView colourText;

        View.OnClickListener itemClickListener;

        CaseViewHolder(View itemView) {
            super(itemView);
            itemClickListener = new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // search() can swap cases for a shorter result, so the index from getAdapterPosition() is
                    // checked before use.
                    if(getAdapterPosition() < cases.size()) {
                        CaseItem item = cases.get(getAdapterPosition());
                        if (item!=null) {
                            // Only the key leaves the adapter, not the managed CaseItem.
                            clickListener.onItemClick(view, item.getCaseKey());
                        }
                    }
                }
            };

            itemView.setOnClickListener(itemClickListener);
            caseNumberText = itemView.findViewById(R.id.caseNumberTextView);
            caseOrderNumberText = itemView.findViewById(R.id.caseOrderNumberTextView);
            latestDateTimeText = itemView.findViewById(R.id.latestDateTimeTextView);
            regNoText = itemView.findViewById(R.id.regNoTextView);
            brandText = itemView.findViewById(R.id.brandTextView);
            modelText = itemView.findViewById(R.id.modelTextView);
            seriesText = itemView.findViewById(R.id.seriesTextView);
            colourText = itemView.findViewById(R.id.colourTextView);
        }
    }

    /**
     * Each space-separated token adds a group in which any one of seven fields must contain it,
     * ignoring case. The groups are joined by AND. Example: "red volvo" keeps only cases where
     * some field contains "red" and some field contains "volvo". An empty or all-space string adds
     * no groups and returns every case.
     */
    public void search(String searchText) {
        RealmQuery<CaseItem> realmQuery = realm.where(CaseItem.class);
        // Only the space character separates tokens, so a tab stays inside a token.
        StringTokenizer tokens = new StringTokenizer(searchText.toLowerCase(), " ");
        while(tokens.countTokens()>0) {
            String token = tokens.nextToken();
            realmQuery
                    .beginGroup()
                    .contains("brand", token, Case.INSENSITIVE)
                    .or().contains("caseNumber", token, Case.INSENSITIVE)
                    .or().contains("caseOrderNumber", token, Case.INSENSITIVE)
                    .or().contains("colour", token, Case.INSENSITIVE)
                    .or().contains("model", token, Case.INSENSITIVE)
                    .or().contains("regNo", token, Case.INSENSITIVE)
                    .or().contains("series", token, Case.INSENSITIVE)
                    .endGroup();
        }
        // Same sort as in onAttachedToRecyclerView(), so search results keep the usual order.
        cases = realmQuery.sort(new String[] { "latestDateTime", "caseOrderNumber" }, new Sort[] { Sort.DESCENDING, Sort.DESCENDING }).findAll();
        // Redraws every row, since the new result may differ anywhere from the old one.
        notifyDataSetChanged();
    }
}
