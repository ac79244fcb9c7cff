/*
 * Holds a reply with a success flag and one record of bound Alipay and bank card details.
 */
package com.example.administrator.community.Bean;

public class BankBindVO {
    public String success;
    public BankBindMessage result;

    public static class BankBindMessage {
        public String alipay;
        public String bankName;
        public String bankAddress;
        public String bankCardNumber;
        public String bankCardUserName;
    }
}
