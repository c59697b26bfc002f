/*
 * Voucher with a label, a URL and a whole-number amount.
 */
package net.telsato.Taxi4You.entities;

public class SidusVoucherEntity {
    public String label;
    public String url;
    public int amount;
}
