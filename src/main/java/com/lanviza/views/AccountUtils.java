/*
 * Reads the accounts registered on the device and keeps the names that look like email addresses.
 * One path returns them as a serialized list of MD5 hex digests, and the other as a plain list
 * without duplicates. Each path catches its own failures: the hashing path returns null when it
 * gathered nothing, and the name path returns an empty list. The two paths test for an email
 * address in different ways.
 */
package com.lanviza.views;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.util.Log;
import android.util.Patterns;

import com.lanviza.LogTags;

import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.List;

/**
 * Helpers for reading the account names registered on the device.
 */
public class AccountUtils {

    public final static String APP_PACKAGE = "com.lanviza.app";
    public static final String ACCOUNTS_ERROR_MESSAGE = "Could not read accounts";

    /**
     * Returns null when no account name matches the email pattern, and also when reading the
     * accounts fails before any match. Otherwise the digests, in account order, are passed to
     * ListSerializer.
     */
    public static String hashAccountEmails(Context context) {


        // Map emails to Md5
        List<String> hashedEmails = new ArrayList<String>();

        try {

            AccountManager accountManager = AccountManager.get(context);

            Account[] accounts = accountManager.getAccounts();

            for (Account account : accounts) {

                if (Patterns.EMAIL_ADDRESS.matcher(account.name).matches()) {

                    hashedEmails.add(md5Hex(account.name));

                }

            }

        } catch (Throwable t) {
            // suppress
        }


        // Return null if hashedEmails is empty
        if (hashedEmails.isEmpty()) {
            return null;
        }

        return ListSerializer.serialize(hashedEmails);

    }

    /**
     * Each digest byte becomes two lowercase hex digits. 0x100 | (b & 0xFF) forces a three-digit
     * hex string, so byte 0x0A gives "10a" and substring(1, 3) keeps "0a"; a 16-byte digest yields
     * 32 characters. The text is encoded with the platform default charset. On failure this
     * returns an empty string, and the caller still adds it.
     */
    private static String md5Hex(String msg) {

        try {

            MessageDigest digest = MessageDigest.getInstance("MD5");
            byte[] bytes = digest.digest(msg.getBytes());
            StringBuffer stringBuffer = new StringBuffer();

            for (int i = 0; i < bytes.length; i++) {
                stringBuffer.append(Integer.toHexString(0x100 | bytes[i] & 0xFF).substring(1, 3));
            }

            return stringBuffer.toString();

        } catch (Throwable t) {

            Log.e(LogTags.TAG, "md5 Exception " + t.getMessage());

        }

        return "";

    }

    /**
     * When the account service lookup throws, logs the error and returns an empty list. Failures
     * inside collectAccountNames are already caught there.
     */
    public static List loadAccounts(Context context, String type) {

        List accounts;

        try {

            AccountManager accountManager = (AccountManager) context.getSystemService(Context.ACCOUNT_SERVICE);
            accounts = collectAccountNames(accountManager, type);

        } catch (Exception e) {

            Log.e(LogTags.TAG, ACCOUNTS_ERROR_MESSAGE, e);
            accounts = new ArrayList(0);

        }

        return accounts;

    }


    public static List loadAllAccounts(Context context) {
        return loadAccounts(context, null);
    }


    /**
     * A null type asks AccountManager for accounts of every type. Names are kept in account order,
     * each at most once. If reading fails partway, the names gathered so far are returned.
     */
    public static List collectAccountNames(AccountManager accountManager, String type) {

        List accountNames = new ArrayList();

        try {

            for (Account account : accountManager.getAccountsByType(type)) {
                if (isValidEmail(account)) {
                    if (!accountNames.contains(account.name)) {
                        accountNames.add(account.name);
                    }
                }
            }

        } catch (Throwable e) {
            Log.e(LogTags.TAG, "Could not access accounts", e);
        }

        return accountNames;

    }


    public static List listAccountNames(AccountManager accountManager) {
        return collectAccountNames(accountManager, null);
    }


    /**
     * True when at least one distinct email-like name exists across all account types.
     */
    public static boolean hasAccounts(AccountManager accountManager) {
        return (listAccountNames(accountManager).size() >= 1);
    }


    private static boolean isValidEmail(Account account) {

        boolean result = account != null && account.name != null;

        if (result) {
            int atIndex = account.name.indexOf("@");
            result = (atIndex >= 0) && (account.name.indexOf(".", atIndex + 1) >= 0);
        }

        return result;
    }

}
