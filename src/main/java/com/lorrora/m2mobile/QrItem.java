/*
 * Parses semicolon-separated QR text into four non-empty fields: user id, customer, server and
 * guid. Extra fields are ignored, and anything shorter or empty throws IllegalArgumentException.
 */
package com.lorrora.m2mobile;

class QrItem
{
String mUserId = "";
String mCustomer = "";
String mServer = "";
String mGuid = "";

QrItem(String qrCode) throws IllegalArgumentException
{
if (qrCode == null || qrCode.length() == 0) throw new IllegalArgumentException();
String[] elements = qrCode.split(";");
if (elements.length < 4) throw new IllegalArgumentException();
mUserId = elements[0];
mCustomer = elements[1];
mServer = elements[2];
mGuid = elements[3];
if (mUserId.length() == 0 || mCustomer.length() == 0 || mServer.length() == 0 || mGuid.length() == 0) throw new IllegalArgumentException();
}

}
