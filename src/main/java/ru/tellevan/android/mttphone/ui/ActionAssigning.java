/*
 * Lets a caller hand an ActionTable to an implementing object.
 */
package ru.tellevan.android.mttphone.ui;

public interface ActionAssigning {
    public void setActionTable(ActionTable actionTable);
}
