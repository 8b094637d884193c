package ru.tellevan.android.mttphone;

/*
 * Класс, характеризующий форматирование телефонного номера
 */
public class TelephoneNumberFormat {
    int min;          // Нижняя граница длины номера для данного формата (не включая)
    int max;          // Верхняя граница длины номера для данного формата
    int[] indexes;    // Позиции вставки интервалов
    String[] symbols; // Символы интервалов


    /**
     * indexes and symbols are paired by position. Both arrays are stored as given, not copied.
     */
    TelephoneNumberFormat(int min, int max, int[] indexes, String[] symbols) {
        this.min = min;
        this.max = max;
        this.indexes = indexes;
        this.symbols = symbols;
    }

    public int max() {
        return max;
    }

    public int min() {
        return min;
    }

    public int[] indexes() {
        return indexes;
    }
}
