/*
 * Holds one balance amount as a boxed Double, so the amount can be null.
 */
package ru.dalvito.smartsocket2.balance;

public class Balance {

    private Double amount;

    public Double getAmount() {
        return amount;
    }

    public Balance(Double amount) {
        this.amount = amount;
    }
}
