/*
 * Backs a customer list view: it holds the full customer list, sorts a copy of it by a chosen
 * column, filters it by a search target and text, and shows the result with letter section headers
 * when sorted by name. setCustomers calls resetFilters, which calls sortBy; sortBy stores the
 * sorted list and runs a SearchFilter, whose publishResults replaces displayedCustomers, then
 * calls buildSections and notifyDataSetChanged. Section headers are Customer objects with no id
 * placed inside displayedCustomers. isEnabled, isHeader, getItemViewType and the selection methods
 * all tell headers apart by that null id. Selection for deletion is kept on each Customer's
 * selected flag.
 */
package au.com.alrirex.activity.customer;

import android.content.Context;
import android.text.SpannableStringBuilder;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CompoundButton;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.SectionIndexer;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatCheckBox;

import au.com.alrirex.model.Customer;
import au.com.alrirex.util.AppConfig;
import au.com.alrirex.util.AppFlavor;
import au.com.alrirex.util.AppLog;
import au.com.alrirex.util.FormatUtil;
import au.com.alrirex.util.ImageUtil;
import au.com.alrirex.util.Preferences;
import au.com.alrirex.util.widget.LazyImageLoader;

import de.hdodenhof.circleimageview.CircleImageView;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.tapgroom.R;

public class CustomerListAdapter extends BaseAdapter implements SectionIndexer, Filterable {
    private final static String TAG = "CustomerListAdapter";

    /**
     * Caches a record row's child views in the row's tag, so a recycled row is bound without
     * repeated findViewById calls.
     */
    static class ViewHolder {
        TextView idView;
        TextView nameView;
        TextView phoneView;
        TextView latestVisitView;
        TextView visitCountView;
        TextView petInfoView;
        CircleImageView photoView;
        AppCompatCheckBox deleteCheckBox;
    }

    private LayoutInflater inflater;
    private Context context; // used for resources and the photo zoom dialog
    private LazyImageLoader imageLoader;
    /**
     * Rows shown right now: the filter result, plus header rows when sorted by name. Positions in
     * every adapter method index into this list.
     */
    private List<Customer> displayedCustomers = new ArrayList<>();
    /**
     * Every customer, in the current sort order; filtering reads from here and never changes it.
     */
    private List<Customer> allCustomers = new ArrayList<>();
    boolean deleteEnabled; // if true, show delete CheckBox
    Map<String, Integer> sectionPositions; // map of start position for a section by section name
    Map<Integer, Integer> sectionByPosition; // map of section index by row position (not include section header)
    String[] sections; // array of section name
    /**
     * Column of the last sortBy call; buildSections builds sections only when this is name.
     */
    private CustomerSearchActivity.SortColumn sortKey = CustomerSearchActivity.SortColumn.name;
    private CustomerSearchActivity.SearchTarget searchMode; // search this column
    private String searchText; // search this text
    CustomerSearchActivity.SearchTarget appliedSearchMode; // search mode of the last filtering
    int appliedSearchLength; // search text length of the last filtering
    private boolean showAll = false; // show customer deleted when true
    private boolean japaneseLocale; // true if language is Japanese; alias name is used for sorting and sections
    /**
     * Sign applied to the name comparison, 1 or -1; sortBy flips it after each name sort, so
     * sorting by the same column twice reverses the order. The four fields below work the same way
     * for their columns.
     */
    private int nameOrder = 1;
    private int phoneOrder = 1;
    private int petInfoOrder = 1;
    private int lastVisitOrder = 1;
    private int visitsOrder = 1;

    public CustomerListAdapter(Context context) {
        this.context = context;

        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        imageLoader = new LazyImageLoader(LazyImageLoader.ImageType.ImageTypeCustomer, context);

        // Read once here, so a language change takes effect only in a new adapter.
        japaneseLocale = Preferences.getLanguageCode().equals("ja");
    }

    @Override
    public int getCount() {
        if (displayedCustomers == null) {
            return 0;
        }
        else {
            return displayedCustomers.size();
        }
    }

    @Override
    public Filter getFilter() {
        // Returns a new SearchFilter on every call, so each filter() call goes through its own
        // Filter object.
        return new SearchFilter();
    }

    @Override
    public long getItemId(int position) {
        // Header rows have no id and report 0.
        return getItem(position).getId() == null ? 0 : getItem(position).getId();
    }

    @Override
    public int getItemViewType(int position) {
        // Type 0 is a section header and type 1 is a customer record; with getViewTypeCount
        // returning 2, ListView only hands back recycled views of the same type.
        return isHeader(position) ? 0 : 1;
    }

    @Override
    public int getPositionForSection(int sectionIndex) {
        if (sectionPositions == null) {
            AppLog.logDebug(TAG, "sectionIndexer == null");
            return 0;
        }
        if (sections == null || sections.length == 0) {
            AppLog.logDebug(TAG, "sections null or length 0");
            return 0;
        }
        // Out-of-range indexes fall back to the top of the list instead of throwing.
        if (sectionIndex < 0 || sectionIndex > sections.length - 1) {
            return 0;
        }
        Integer pos = sectionPositions.get(sections[sectionIndex]);
        if (pos == null) {
            return 0;
        }
        AppLog.logDebugFormatted(TAG, "getPositionForSection section : %d position %d", sectionIndex, pos);
        return pos;
    }

    @Override
    public int getSectionForPosition(int position) {
        if (sectionByPosition == null) {
            AppLog.logDebug(TAG, "sectionIndexer null");
            return 0;
        }
        // Header positions are never keys in this map, so a header position resolves to section 0.
        Integer section = sectionByPosition.get(position);
        if (section == null) {
            AppLog.logDebugFormatted(TAG, "section for position %d null", position);
            return 0;
        }
        AppLog.logDebugFormatted(TAG, "getSectionForPosition position %d section %d", position, section);
        return section;
    }

    @Override
    public Object[] getSections() {
        // When the list is not sorted by name, sections is null and an empty array is returned, so
        // a fast-scroll index shows no labels.
        return sections == null ? new String[0] :sections;
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {
        ViewHolder holder;

        int type = getItemViewType(position);
        Customer customer = displayedCustomers.get(position);
        if (type == 0) {
            // A recycled header view can be reused as is, because the view type keeps record views
            // out.
            if (view == null) {
                view = inflater.inflate(R.layout.listview_section_header, parent, false);
            }
            ((TextView)view.findViewById(R.id.section_name)).setText(getItem(position).getName());
        }
        else {
            if (view == null) {
                view = inflater.inflate(R.layout.customer_list_record, parent, false);

                holder = new ViewHolder();
                holder.idView = ((TextView) view.findViewById(R.id.customer_id));
                holder.idView.setVisibility(View.GONE);
                holder.nameView = ((TextView) view.findViewById(R.id.name));
                holder.phoneView = ((TextView) view.findViewById(R.id.phone));
                holder.latestVisitView = ((TextView) view.findViewById(R.id.latest_visit));
                holder.visitCountView = ((TextView) view.findViewById(R.id.visit_count));
                holder.petInfoView = ((TextView)view.findViewById(R.id.pet_info));
                holder.photoView = view.findViewById(R.id.photo);
                holder.deleteCheckBox = view.findViewById(R.id.cb_delete);
                holder.deleteCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                        // The tag holds the position this row was last bound to, set in getView
                        // below.
                        int pos = (Integer) buttonView.getTag();
                        displayedCustomers.get(pos).setSelected(isChecked);
                    }
                });
                view.setTag(holder);
            } else {
                holder = (ViewHolder) view.getTag();
            }
            // set name
            String name = customer.getName();
            // Either marker is added only when needed; the plain name path resets the text a
            // recycled view might still show from another customer.
            if (!FormatUtil.isEmpty(customer.getAlert()) || customer.isBirthdayNear(new Date())) {
                SpannableStringBuilder builder = new SpannableStringBuilder(name);
                if (!FormatUtil.isEmpty(customer.getAlert())) {
                    FormatUtil.appendTypefaceAndColor(builder, " \uf06a", context.getResources().getColor(R.color.orange_a700));
                    holder.nameView.setText(builder);
                }
                if (customer.isBirthdayNear(new Date())) {
                    FormatUtil.appendTypefaceAndColor(builder, " \uf1fd", context.getResources().getColor(R.color.pink_a400));
                    holder.nameView.setText(builder);
                }
            } else {
                holder.nameView.setText(name);
            }
            holder.idView.setText(customer.getId().toString());
            holder.phoneView.setText(customer.getPhoneNumber());
            holder.latestVisitView.setText(FormatUtil.formatDate(customer.getLatestVisitDate()));
            // Reads the date text set just above, so the visit count stays blank whenever no
            // latest visit date was formatted; this line must come after the date is set.
            holder.visitCountView.setText(FormatUtil.isEmpty(holder.latestVisitView) ? "" : Integer.toString(customer.getVisitCount()));
            // The pet info column is shown only in the TapGroom flavour of the app.
            holder.petInfoView.setVisibility(AppFlavor.isTapGroom() ? View.VISIBLE : View.GONE);
            holder.petInfoView.setText(customer.getPetNameForSearch());

            if (customer.getLatestPhoto() != null) {
                AppLog.logDebugFormatted(TAG, "Set photo %s", customer.getLatestPhoto());
                // Only the file name goes to the loader; the full path is kept for the zoom
                // dialog.
                final File photoFile = new File(AppConfig.customerDir, customer.getLatestPhoto());
                imageLoader.loadImage(photoFile.getName(), holder.photoView);
                holder.photoView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        ImageUtil.showZoomDialog(context, photoFile).show();
                    }
                });

            } else {
                // Passing null still goes through the loader, so a recycled view does not keep
                // another customer's photo.
                imageLoader.loadImage(null, holder.photoView);
            }

            // The tag is set before setChecked, because setChecked can fire the listener. The
            // listener then writes to this row's customer the value it already holds, not to the
            // customer the view showed before.
            holder.deleteCheckBox.setTag(position);
            holder.deleteCheckBox.setChecked(customer.isSelected());
            holder.deleteCheckBox.setVisibility(deleteEnabled == true ? View.VISIBLE : View.GONE);
            // Deleted customers are shaded; both branches set a colour because views are recycled.
            if (customer.getDeleteTstamp() != null) {
                view.setBackgroundColor(context.getResources().getColor(R.color.lighter_gray));
            } else {
                view.setBackgroundColor(context.getResources().getColor(R.color.transparent));
            }
        }
        return view;
    }

    @Override
    public int getViewTypeCount() {
        return 2;
    }

    @Override
    public boolean isEnabled(int position) {
        // Any row whose Customer has a null id is treated as a header and can't be clicked.
        return getItem(position).getId() == null ? false : true;
    }

    public void clearChecked() {
        for(Customer customer : displayedCustomers) {
            customer.setSelected(false);
        }
        notifyDataSetChanged();
    }

    /**
     * Mode and text are stored first because performFiltering reads searchMode from the adapter,
     * and later sortBy or setShowAll calls reuse searchText.
     */
    public void search(CustomerSearchActivity.SearchTarget mode, String text) {
        searchText = text;
        searchMode = mode;
        AppLog.logDebugFormatted(TAG, "searchtext %s mode %s", searchText, searchMode);
        getFilter().filter(text);
    }

    @Override
    public void notifyDataSetChanged() {
        super.notifyDataSetChanged();
        // Every data change also empties the image cache, so photos are loaded again on the next
        // bind, even after only a checkbox change.
        imageLoader.clearCache();
    }

    @Override
    public Customer getItem(int position) {
        return displayedCustomers.get(position);
    }

    public List<Customer> getCheckedCustomers() {
        List<Customer> customers = new ArrayList<>();
        for (Customer customer : displayedCustomers) {
            // Header rows are skipped by their null id.
            if (customer.getId() != null && customer.isSelected() == true) {
                customers.add(customer);
            }
        }
        return customers;
    }

    public boolean isHeader(int position) {
        return !isEnabled(position);
    }

    public void resetFilters() {
        searchMode = CustomerSearchActivity.SearchTarget.name;
        sortKey = CustomerSearchActivity.SortColumn.name;
        // Only the name order is reset, to ascending; the other columns keep their current
        // direction.
        nameOrder = 1;
        // An empty search text means no search filter, so only the showAll rule applies.
        searchText = "";
        sortBy(sortKey);
    }

    public void checkAll() {
        for (Customer customer : displayedCustomers) {
            // Headers are skipped so they are never marked selected.
            if (customer.getId() != null) {
                customer.setSelected(true);
            }
        }
        notifyDataSetChanged();
    }

    public void setDeleteEnabled(boolean deleteEnabled) {
        this.deleteEnabled = deleteEnabled;
        notifyDataSetChanged();
    }

    public void setCustomers(List<Customer> customers) {
        // sortBy sorts a copy of the list and keeps that copy, so the caller's list is not
        // reordered.
        allCustomers = customers;
        resetFilters();
    }

    /**
     * Walks displayedCustomers in sorted order and inserts a header row before each run of
     * customers that share a first letter. For Amy, Anna, Bob the result is [A, Amy, Anna, B,
     * Bob], with sectionPositions A→0, B→3 and sectionByPosition 1→0, 2→0, 4→1. It must run on a
     * list without headers, which is why publishResults calls it right after the filter result is
     * assigned.
     */
    public void buildSections() {
        // Sections only make sense in name order, so any other sort clears them and leaves
        // displayedCustomers without headers.
        if (sortKey != CustomerSearchActivity.SortColumn.name) {
            sectionPositions = null;
            sectionByPosition = null;
            sections = null;
            return;
        }

        List<Customer> separatedCustList = new ArrayList<>();
        List<String> sectionList = new ArrayList<String>();
        sectionPositions = new HashMap<>();
        sectionByPosition = new HashMap<>();

        String buf = "";
        for (int i = 0; i < displayedCustomers.size(); i++) {
            Customer customer = displayedCustomers.get(i);
            String sectionText = "";
            // In Japanese the section letter comes from the alias name, matching the sort key; a
            // customer with no alias gets an empty section text.
            if (japaneseLocale) {
                if (!FormatUtil.isEmpty(customer.getAliasName())) {
                    sectionText = customer.getAliasName().toUpperCase().substring(0, 1);
                }
            } else{
                sectionText = customer.getName().toUpperCase().substring(0, 1);
            }
            // buf starts empty, so the first customer opens a section only when its text is
            // non-empty; after that, each change of letter opens a new section.
            if (i == 0 && sectionText.length() != 0 || !sectionText.equals(buf)) {
                sectionPositions.put(sectionText, separatedCustList.size());
                Customer sectionHeader = new Customer();
                sectionHeader.setName(sectionText);
                separatedCustList.add(sectionHeader);
                sectionList.add(sectionText);
            }
            separatedCustList.add(customer);
            // Maps the customer's position (after any header just added) to the index of the
            // current section.
            sectionByPosition.put(separatedCustList.size() -1, sectionList.size() - 1);
            buf = sectionText;
        }
        AppLog.logDebug(TAG, "separatedCustList.size " + separatedCustList.size());
        sections = sectionList.toArray(new String[0]);
        // Replaces the filter result with the list that includes the headers.
        displayedCustomers = separatedCustList;
    }

    public void setShowAll(boolean showAll) {
        this.showAll = showAll;
        // Filters again with the current text, so deleted customers appear or vanish at once.
        getFilter().filter(searchText);
    }

    @Override
    public boolean areAllItemsEnabled() {
        // Header rows are disabled, so the list must not treat all items as enabled.
        return false;
    }

    public void sortBy(final CustomerSearchActivity.SortColumn column) {
        sortKey = column;

        // Sorting into a new list leaves the previous allCustomers list unchanged.
        List<Customer> sortedCustomers = new ArrayList<>(allCustomers);
        Collections.sort(sortedCustomers, new Comparator<Customer>() {
            @Override
            public int compare(Customer c1, Customer c2) {
                // Each column places missing values at the start in ascending order, except
                // non-Japanese names, where a null name goes last. Every result is multiplied by
                // the column's order sign, so -1 reverses the whole order, nulls included.
                if (column == CustomerSearchActivity.SortColumn.name) {
                    if (japaneseLocale) {
                        if (c1.getAliasName() == null) {
                            return c2.getAliasName() == null ? 0 : -1 * nameOrder;
                        }
                        if (c2.getAliasName() == null) {
                            return nameOrder;
                        }
                        return c1.getAliasName().compareTo(c2.getAliasName()) * nameOrder;
                    }
                    else {
                        if (c1.getName() == null) {
                            return c2.getName() == null ? 0 : nameOrder;
                        }
                        if (c2.getName() == null) {
                            return -1 * nameOrder;
                        }
                        // Names are compared ignoring case; alias names above are compared
                        // case-sensitively.
                        return c1.getName().toLowerCase().compareTo(c2.getName().toLowerCase()) * nameOrder;
                    }
                } else if (column == CustomerSearchActivity.SortColumn.phone) {
                    if (c1.getPhoneNumber() == null) {
                        return c2.getPhoneNumber() == null ? 0 : -1 * phoneOrder;
                    }
                    if (c2.getPhoneNumber() == null) {
                        return phoneOrder;
                    }
                    return c1.getPhoneNumber().compareTo(c2.getPhoneNumber()) * phoneOrder;
                } else if (column == CustomerSearchActivity.SortColumn.petInfo) {
                    // Here c2 is checked first; two nulls compare equal.
                    if (c2.getPetNameForSearch() == null) {
                        return c1.getPetNameForSearch() == null ? 0 : petInfoOrder;
                    }
                    if (c1.getPetNameForSearch() == null) {
                        return -1 * petInfoOrder;
                    }
                    return c1.getPetNameForSearch().compareTo(c2.getPetNameForSearch()) * petInfoOrder;
                } else if (column == CustomerSearchActivity.SortColumn.lastVisit) {
                    if (c2.getLatestVisitDate() == null) {
                        return c1.getLatestVisitDate() == null ? 0 : lastVisitOrder;
                    }
                    if (c1.getLatestVisitDate() == null) {
                        return -1 * lastVisitOrder;
                    }
                    return c1.getLatestVisitDate().compareTo(c2.getLatestVisitDate()) * lastVisitOrder;
                } else if (column == CustomerSearchActivity.SortColumn.visits) {
                    // Visit counts sort from most to fewest when visitsOrder is 1: with counts 5
                    // and 2, c1=5 gives -1, so 5 comes first.
                    if (c1.getVisitCount() == c2.getVisitCount()) {
                        return 0;
                    }
                    return (c1.getVisitCount() < c2.getVisitCount() ? 1 : -1) * visitsOrder;
                }
                return 0;
            }
        });
        allCustomers = sortedCustomers;
        // The sign is flipped after sorting, so the next sortBy on this column uses the reverse
        // order.
        if (column == CustomerSearchActivity.SortColumn.name) {
            nameOrder *= -1;
        }
        else if (column == CustomerSearchActivity.SortColumn.phone) {
            phoneOrder *= -1;
        }
        else if (column == CustomerSearchActivity.SortColumn.petInfo) {
            petInfoOrder *= -1;
        }
        else if (column == CustomerSearchActivity.SortColumn.lastVisit) {
            lastVisitOrder *= -1;
        }
        else if (column == CustomerSearchActivity.SortColumn.visits) {
            visitsOrder *= -1;
        }
        // Filtering rebuilds displayedCustomers from the new order; sortBy does not touch
        // displayedCustomers directly.
        getFilter().filter(searchText);
    }

    class SearchFilter extends Filter {
        /**
         * Returns null for text that is not an integer, so the id comparison below finds no match.
         */
        private Integer parseId(String text) {
            try {
                return Integer.parseInt(text);
            } catch (NumberFormatException e) {
                return null;
            }
        }

        @Override
        protected FilterResults performFiltering(CharSequence constraint) {
            final String searchText = constraint == null ? "" : constraint.toString();
            AppLog.logDebugFormatted(TAG, "filtering with %s", searchText);
            FilterResults results = new FilterResults();
            // With showAll and no search text, the sorted list itself becomes the result; when
            // sorting by name, buildSections then replaces it with a new list.
            if (searchText.length() == 0 && showAll == true) { // show all
                AppLog.logDebug(TAG, "filter with empty");
                results.values = allCustomers;
            } else {
                List<Customer> filteredCustList = new ArrayList<>();
                for (Customer customer : allCustomers) {
                    // Without showAll, customers with a delete timestamp are dropped before any
                    // matching.
                    if (showAll == false && customer.getDeleteTstamp() != null) {
                        continue;
                    }
                    // Only the test for the current searchMode can be true; the others fail on
                    // their mode check first.
                    if (searchText.length() != 0) {
                        boolean isNameMatched = searchMode == CustomerSearchActivity.SearchTarget.name && customer.getId() != null
                                && customer.getName().toLowerCase().contains(searchText.toLowerCase());
                        // Both the stored number and the search text go through keepDigits before
                        // the substring test, and both phone fields are checked, so a match in
                        // either keeps the customer.
                        boolean isPhoneMatched = searchMode == CustomerSearchActivity.SearchTarget.phone && !FormatUtil.isEmpty(customer.getPhoneNumber())
                                && FormatUtil.keepDigits(customer.getPhoneNumber()).contains(FormatUtil.keepDigits(searchText));
                        boolean isMobileMatched = searchMode == CustomerSearchActivity.SearchTarget.phone && !FormatUtil.isEmpty(customer.getPhoneNumber2())
                                && FormatUtil.keepDigits(customer.getPhoneNumber2()).contains(FormatUtil.keepDigits(searchText));
                        // The search text is parsed as a birthday and compared by day with
                        // FormatUtil.isSameDay.
                        boolean isBirthdayMatched = searchMode == CustomerSearchActivity.SearchTarget.birthday ? FormatUtil.isSameDay(customer.getBirthday(), FormatUtil.parseBirthday(searchText)) : false;
                        boolean isAliasNameMatched = searchMode == CustomerSearchActivity.SearchTarget.aliasName && customer.getAliasName() != null
                                && customer.getAliasName().toLowerCase().contains(searchText.toLowerCase());
                        boolean isMemoMatched = searchMode == CustomerSearchActivity.SearchTarget.memo && customer.getMemo() != null
                                && customer.getMemo().toLowerCase().contains(searchText.toLowerCase());
                        boolean isPetInfoMatched = searchMode == CustomerSearchActivity.SearchTarget.petInfo ?  customer.getPetNameForSearch() == null ? false :
                                customer.getPetNameForSearch().toLowerCase().contains(searchText.toLowerCase()) : false;
                        boolean isIdMatched = searchMode == CustomerSearchActivity.SearchTarget.id ?  customer.getId() == null ? false :
                                customer.getId().equals(parseId(searchText.toLowerCase())) : false;

                        if (isNameMatched || isPhoneMatched || isMobileMatched || isBirthdayMatched || isAliasNameMatched || isMemoMatched || isPetInfoMatched || isIdMatched) {
                            filteredCustList.add(customer);
                        }
                    } else {
                        filteredCustList.add(customer);
                    }
                }
                results.values = filteredCustList;
            }
            // Records the mode and text length this result was built from, read back through
            // appliedSearchMode and appliedSearchLength.
            appliedSearchMode = searchMode;
            appliedSearchLength = searchText.length();
            return results;
        }

        @Override
        protected void publishResults(CharSequence constraint, FilterResults results) {
            // Filter runs performFiltering away from the UI thread and this method on it, so
            // displayedCustomers is only replaced here.
            displayedCustomers =(List<Customer>) results.values;
            // A null result leaves the list empty and skips the section rebuild and refresh.
            if (displayedCustomers != null) {
                buildSections();
                notifyDataSetChanged();
            }
        }
    }
}
