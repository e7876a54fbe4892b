/*
 * Holds the parameters of one Pay request and turns them into the JSON body via preparaPostPay.
 * The nested installment object is built once in the constructor from number and type. Static
 * getters expose the installment types 1, 2 and 3 and the account type strings "undefined",
 * "debit" and "credit", so callers need not repeat these literals.
 */
package br.com.garmero.pdv.AutoTEF;

import java.math.BigDecimal;

import org.json.JSONObject;

public class Pay {

    private BigDecimal amount;
    private boolean captureTransaction;
    /**
     * Filled only in the constructor; later changes to number or type would not reach it.
     */
    private JSONObject installment = new JSONObject();
    private int number;
    private int type;
    // Tipos de Parecelamento 
    private static final int InstallmentRequestType_SemParcelamento = 1;
    private static final int InstallmentRequestType_Estabelecimento_Merchant = 2;
    private static final int InstallmentRequestType_Cliente_Issuer = 3;
    private String accountType;
    // Tipos de Conta 
    private static final String accountType_Undefined = "undefined";
    private static final String accountType_Debit = "debit";
    private static final String accountType_Credit = "credit";
    private boolean hasAlcoholicDrink;

    public Pay(BigDecimal amount, boolean captureTransaction, int number, int type, String accountType, boolean hasAlcoholicDrink) {
        this.amount = amount;
        this.captureTransaction = captureTransaction;
        this.number = number;
        this.type = type;
        this.accountType = accountType;
        this.hasAlcoholicDrink = hasAlcoholicDrink;
        // Nothing is validated here, so any number or type value is passed through as given.
        this.installment.put("number", this.number);
        this.installment.put("type", this.type);
    }

    /**
     * For example, Pay(new BigDecimal("10.50"), true, 1, 1, "credit", false) yields keys amount
     * 10.50, captureTransaction true, installment {number 1, type 1}, accountType "credit" and
     * hasAlcoholicDrink false. In org.json, a null amount or accountType removes that key rather
     * than writing null. Each call returns a new object, but all of them share the same
     * installment instance.
     */
    public JSONObject preparaPostPay() {
        JSONObject objRetorno = new JSONObject();
        objRetorno.put("amount", this.amount);
        objRetorno.put("captureTransaction", this.captureTransaction);
        objRetorno.put("installment", this.installment);
        objRetorno.put("accountType", this.accountType);
        objRetorno.put("hasAlcoholicDrink", this.hasAlcoholicDrink);
        return objRetorno;
    }

    public static int getInstallmentRequestType_SemParcelamento() {
        return InstallmentRequestType_SemParcelamento;
    }

    public static int getInstallmentRequestType_Estabelecimento_Merchant() {
        return InstallmentRequestType_Estabelecimento_Merchant;
    }

    public static int getInstallmentRequestType_Cliente_Issuer() {
        return InstallmentRequestType_Cliente_Issuer;
    }

    public static String getAccountType_Undefined() {
        return accountType_Undefined;
    }

    public static String getAccountType_Debit() {
        return accountType_Debit;
    }

    public static String getAccountType_Credit() {
        return accountType_Credit;
    }

}
