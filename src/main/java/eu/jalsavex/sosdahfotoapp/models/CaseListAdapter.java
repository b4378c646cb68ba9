package eu.jalsavex.sosdahfotoapp.models;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import eu.jalsavex.sosdahfotoapp.Global;
import eu.jalsavex.sosdahfotoapp.R;

import io.realm.RealmQuery;
import io.realm.b0;
import io.realm.y;

import java.util.StringTokenizer;

/**
 * Lists cases newest first from a Realm instance opened in j() and closed in n(); search() must
 * only run between those two calls.
 */
public class CaseListAdapter extends RecyclerView.h<CaseListAdapter.CaseViewHolder> {

    private y<CaseItem> cases;
    private final Context context;
    private io.realm.o realm;

    private ItemClickListener clickListener;

    public CaseListAdapter(Context context, ItemClickListener listener){
        this.context = context;
        this.clickListener = listener;
    }

    @Override
    public int d() {
        // cases stays null until j() has run, so this throws if called before then.
        return cases.size();   // the no. of items in the list
    }

    @Override
    public void j(RecyclerView recyclerView) {
        super.j(recyclerView);

        realm = io.realm.o.y();
        RealmQuery<CaseItem> realmQuery = realm.E(CaseItem.class);
        // Both sort keys are strings, so the order is textual: descending puts "9" before "10".
        cases = realmQuery.u(new String[] { "latestDateTime", "caseOrderNumber" }, new b0[] { b0.DESCENDING, b0.DESCENDING }).m();
    }

    @Override
    public void n(RecyclerView recyclerView) {
        super.n(recyclerView);
        realm.close();
    }

    @Override
    public void k(CaseListAdapter.CaseViewHolder holder, int i) {
        CaseItem item = cases.get(i);
        if (item!=null) {
            Global global = new Global();

            holder.caseNumberText.setText(item.i());
            holder.caseOrderNumberText.setText(item.g());
            holder.latestDateTimeText.setText(global.a(item.k()));
            holder.regNoText.setText(item.l());
            holder.brandText.setText(item.p());
            holder.modelText.setText(item.q());
            holder.seriesText.setText(item.o());
            holder.colourText.setText(item.r());
        }
    }

    @Override
    public CaseViewHolder m(ViewGroup viewGroup, int position) {
        View view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.cell_case_list_case, viewGroup, false);
        return new CaseViewHolder(view);
    }

    class CaseViewHolder extends RecyclerView.e0 {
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
                    // search() can swap cases for a shorter result, so the index from m() is
                    // checked before use.
                    if(m() < cases.size()) {
                        CaseItem item = cases.get(m());
                        if (item!=null) {
                            // clickListener is stored as given and must not be null.
                            clickListener.onItemClick(view, item.b());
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

    public void search(String searchText) {
        RealmQuery<CaseItem> realmQuery = realm.E(CaseItem.class);
        // Splits on spaces only. An empty or blank search adds no clauses and lists every case; a
        // null searchText throws.
        StringTokenizer tokens = new StringTokenizer(searchText.toLowerCase(), " ");
        while(tokens.countTokens()>0) {
            String token = tokens.nextToken();
            // Each token is matched case-insensitively against seven text fields of CaseItem.
            realmQuery
                    .a()
                    .c("brand", token, io.realm.b_2.INSENSITIVE)
                    .s().c("caseNumber", token, io.realm.b_2.INSENSITIVE)
                    .s().c("caseOrderNumber", token, io.realm.b_2.INSENSITIVE)
                    .s().c("colour", token, io.realm.b_2.INSENSITIVE)
                    .s().c("model", token, io.realm.b_2.INSENSITIVE)
                    .s().c("regNo", token, io.realm.b_2.INSENSITIVE)
                    .s().c("series", token, io.realm.b_2.INSENSITIVE)
                    .f();
        }
        // Same sort as in j(), so search results keep the usual order.
        cases = realmQuery.u(new String[] { "latestDateTime", "caseOrderNumber" }, new b0[] { b0.DESCENDING, b0.DESCENDING }).m();
        i();
    }
}
