package ru.tellevan.android.mttphone.json;

import java.util.ArrayList;
import java.util.List;

import ru.tellevan.android.mttphone.Either;

/**
 * Container for the list of successfully parsed items (Object corresponds to the operation result model),
 * and the validation errors list.
 *
 */
public class ParserValidatorListResult<A> {

    /**
     * Each entry holds either a parsed item or the errors for one input. The list is stored and
     * returned as given, so changes by the caller show up here.
     */
    private List<Either<A, List<JSONParserError>>> list;

    /**
     * Instantiates a new parser validator list result.
     *
     * @param list the mixed list of valid operation results and errors.
     */
    public ParserValidatorListResult(List<Either<A, List<JSONParserError>>> list) {
        this.list = list;
    }

    /**
     * Gets the list.
     *
     * @return the mixed list of the results and the errors.
     */
    public List<Either<A, List<JSONParserError>>> getList() {
        return list;
    }

    /**
     * Gets only valid results by iterating over the mixed list.
     *
     * @return the valid results list
     */
    public List<A> getValidResults() {
        // Valid items keep their relative order. Entries that carry errors are skipped.
        int l = list.size();
        List<A> valid = new ArrayList<A>();

        for (int i = 0; i < l; i++) {
            Either<A, List<JSONParserError>> current = list.get(i);
            if (current.isA()) {
                valid.add(current.getA());
            }
        }
        return valid;
    }

    /**
     * Gets all errors by aggregating them from all invalid operation results.
     *
     * @return the list of all JSON parser errors.
     */
    public List<JSONParserError> getJsonParserErrors() {
        int l = list.size();

        List<JSONParserError> errors = new ArrayList<JSONParserError>();
        for (int i = 0; i < l; i++) {
            Either<A, List<JSONParserError>> current = list.get(i);
            if (current.isB()) {
                // The error lists of all invalid entries are flattened into one list, in entry
                // order.
                errors.addAll(current.getB());
            }
        }
        return errors;
    }

    /**
     * Checks for errors.
     *
     * @return true if any of the results is invalid.
     */
    public boolean hasErrors() {
        boolean result = false;
        // The loop stops at the first invalid entry. An empty list reports no errors.
        for (Either<A, List<JSONParserError>> item : list) {
            if (item.isB()) {
                result = true;
                break;
            }
        }
        return result;
    }
}
