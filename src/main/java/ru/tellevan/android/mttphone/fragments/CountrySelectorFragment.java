/*
 * Fragment that shows a searchable list of countries with their dialling codes and hands the
 * chosen pair to a callback. onCreateView builds name and code pairs from two parallel
 * string-array resources, gives them to an adapter together with a row formatter and a comparator,
 * and adds a text watcher that re-filters the adapter on each edit. Tapping a row removes the
 * fragment in a transaction and then, when a target was supplied, passes the code and name to it.
 * The arrays are static, so every instance shares them, and getCountryByCode reads them too.
 */
package ru.tellevan.android.mttphone.fragments;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import ru.tellevan.android.mttphone.AdapterFormat;
import ru.tellevan.android.mttphone.CountryListInterface;
import ru.tellevan.android.mttphone.Filter;
import ru.tellevan.android.mttphone.NDAdvancedAdapter;
import ru.tellevan.android.mttphone.R;
import ru.tellevan.android.mttphone.event.EventNode;
import ru.tellevan.android.mttphone.event.EventNodeContainer;
import ru.tellevan.android.mttphone.fragments.events.RegistrationSelectionData;
import ru.tellevan.android.mttphone.fragments.events.RegistrationSelectionEventDispatcher;

public class CountrySelectorFragment extends Fragment implements EventNodeContainer {

    /**
     * Shared by all instances; filled either by initArrays or by onCreateView, and
     * getCountryByCode needs one of these to have run first.
     */
    private static String[] countries = null;
    private static String[] codes = null;

    private EventNode eventNode;

    private Comparator<CountryAndCode> countryNameComparator = new Comparator<CountryAndCode>() {
        @Override
        public int compare(CountryAndCode lhs, CountryAndCode rhs) {
            String countryLeft = lhs.getName();
            String countryRight = rhs.getName();

            // When either name is null, the result is -1 regardless of order, so null-named
            // entries are reported as smaller in both directions.
            return (countryLeft != null && countryRight != null) ? countryLeft.compareTo(countryRight) : -1;
        }
    };

    private AdapterFormat<CountryAndCode> countryFormat = new AdapterFormat<CountryAndCode>() {
        @Override
        public void setData(CountryAndCode countryCode, View view) {
            TextView countryName = (TextView) view.findViewById(R.id.country_name);
            TextView countryCodeView = (TextView) view.findViewById(R.id.country_code);

            countryName.setText(countryCode.getName());
            countryCodeView.setText(countryCode.getCode());
        }
    };

    private TextWatcher searchWatcher = new TextWatcher() {
        @Override
        public void afterTextChanged(Editable inputTextEditable) {
            // The input is trimmed and lowercased once per edit, and the filter closure captures
            // that final copy.
            final String inputText = inputTextEditable.toString().trim().toLowerCase();
            countryAdapter.filter(new Filter<CountryAndCode>() {
                @Override
                public boolean isOk(CountryAndCode item) {
                    // Names are compared in lowercase, but codes are compared as they stand. For
                    // example, typing "rus" matches names containing "rus" in any case, and typing
                    // "7" matches every code that contains a 7.
                    return item.getName().toLowerCase().contains(inputText) || item.getCode().contains(inputText);
                }
            });
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {}

    };

    private RegistrationSelectionEventDispatcher selectionDispatcher = new RegistrationSelectionEventDispatcher();

    /**
     * Lets callers load the shared arrays from any Context before a view exists, for example so
     * getCountryByCode can be used.
     */
    public static void initArrays(Context c) {
    	countries = c.getResources().getStringArray(R.array.country_codes_countries);
        codes = c.getResources().getStringArray(R.array.country_codes);
    }
    
    private NDAdvancedAdapter<CountryAndCode> countryAdapter;
    /**
     * Optional callback; when it is null, a selection only removes the fragment.
     */
    CountryListInterface target=null;
    
    /**
     * Android recreates fragments through a public no-argument constructor, which leaves target
     * null.
     */
    public CountrySelectorFragment(){
    }
    
    public CountrySelectorFragment(CountryListInterface listInterface){
    	this.target=listInterface;
    }
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle bundle) {
        View countrySelectorView = inflater.inflate(R.layout.mttphone_country_selector, null);
        // The arrays are reloaded from the activity's resources on each view creation, which
        // replaces whatever initArrays stored.
        countries = getActivity().getResources().getStringArray(R.array.country_codes_countries);
        codes = getActivity().getResources().getStringArray(R.array.country_codes);

        List<CountryAndCode> countriesCodes = new ArrayList<CountrySelectorFragment.CountryAndCode>();
        int l = countries.length;
        // The loop is driven by the country count, so the two resource arrays must be parallel,
        // and codes must be at least as long as countries.
        for (int i = 0; i < l; i++) {
            countriesCodes.add(new CountryAndCode(countries[i], codes[i]));
        }
        
    	countryAdapter = new NDAdvancedAdapter<CountryAndCode>(getActivity(),
    			R.layout.mttphone_country_item, countriesCodes,
    			countryFormat, null, countryNameComparator);

        ListView listView = (ListView) countrySelectorView.findViewById(R.id.listView);
        listView.setAdapter(countryAdapter);
        
        EditText search = (EditText) countrySelectorView.findViewById(R.id.search_input);
        search.addTextChangedListener(searchWatcher);
        
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override 
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                CountryAndCode countryAndCode = (CountryAndCode) countryAdapter.getItem(position);
                RegistrationSelectionData.getCountrySelectionData(countryAndCode.getName());
                
                FragmentManager fragmentManager = getFragmentManager();
                FragmentTransaction ft = fragmentManager.beginTransaction();
                // The fragment removes itself before calling the target, so the callback runs
                // after the removal has been committed.
                ft.remove(CountrySelectorFragment.this).commit();
                
                // The arguments are ordered code first, then name.
                if(CountrySelectorFragment.this.target!=null)
                target.callbackMethod(countryAndCode.getCode(), countryAndCode.getName());
            }
        });
        
        return countrySelectorView;
    }

    @Override
    public EventNode getEventNode() {
        return eventNode;
    }

    /**
     * Immutable pairing of a country name with its dialling code, as shown in one list row.
     */
    private class CountryAndCode {
        private final String name;
        private final String code;

        CountryAndCode(String name, String code) {
            this.name = name;
            this.code = code;
        }

        public String getName() {
            return name;
        }

        public String getCode() {
            return code;
        }
    }
    
    /**
     * Linear search over the parallel arrays that returns the country of the first matching code.
     * The code argument must be non-null, because equals is called on it.
     */
    public String getCountryByCode(String code) {
    	for(int i = 0; i < codes.length; i++) {
    		if(code.equals(codes[i])) {
    			return countries[i];
    		}
    	}
    	// An unknown code gives an empty string rather than null.
    	return "";
    }
    
}
