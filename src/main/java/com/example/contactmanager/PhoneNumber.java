/*
 * Holds one phone number with its label and a numeric type code kept as a string. The two-argument
 * constructor derives the code from the label, while the three-argument one takes it as given.
 * Equality and hashing both go through toString(), which combines only label and number.
 */
package com.example.contactmanager;

public class PhoneNumber {
    private String number = "";
    private String label = "";
    private String typeCode = "";

    public PhoneNumber(String number, String label){
        this.number = number;
        this.label = label;

        // Labels are matched ignoring case, so "work fax" gives "4". Any label not listed gives
        // "0", and a null label throws NullPointerException here.
        if(label.equalsIgnoreCase("HOME")){
            typeCode = "1";
        }else if(label.equalsIgnoreCase("MOBILE")){
            typeCode = "2";
        }else if(label.equalsIgnoreCase("WORK")){
            typeCode = "3";
        }else if(label.equalsIgnoreCase("WORK FAX")){
            typeCode = "4";
        }else if(label.equalsIgnoreCase("HOME FAX")){
            typeCode = "5";
        }else if(label.equalsIgnoreCase("CALL BACK")){
            typeCode = "8";
        }else if(label.equalsIgnoreCase("CAR")){
            typeCode = "9";
        }else if(label.equalsIgnoreCase("COMPANY MAIN")){
            typeCode = "10";
        }else if(label.equalsIgnoreCase("ISDN")){
            typeCode = "11";
        }else if(label.equalsIgnoreCase("OTHER FAX")){
            typeCode = "13";
        }else if(label.equalsIgnoreCase("WORK MOBILE")){
            typeCode = "17";
        }else if(label.equalsIgnoreCase("ASSISTANT")){
            typeCode = "19";
        }else if(label.equalsIgnoreCase("MAIN")){
            typeCode = "12";
        }else if(label.equalsIgnoreCase("MMS")){
            typeCode = "20";
        }else if(label.equalsIgnoreCase("OTHER")){
            typeCode = "7";
        }else if(label.equalsIgnoreCase("PAGER")){
            typeCode = "6";
        }else if(label.equalsIgnoreCase("RADIO")){
            typeCode = "14";
        }else if(label.equalsIgnoreCase("TELEX")){
            typeCode = "15";
        }else if(label.equalsIgnoreCase("TTY TDD")){
            typeCode = "16";
        }else if(label.equalsIgnoreCase("WORK PAGER")){
            typeCode = "18";
        }else{
            typeCode = "0";
        }
    }

    public PhoneNumber(String number, String typeCode, String label){
        this.number = number;
        this.typeCode = typeCode;
        this.label = label;

        // Only this constructor guards against a null label, replacing it with CUSTOM; a null
        // typeCode is kept as is.
        if(label == null){
            this.label = "CUSTOM";
        }
    }

    public String getNumber(){
        return number;
    }

    public String getLabel(){
        return label;
    }

    public String getTypeCode(){
        return typeCode;
    }

    protected Object clone() {
        // Goes through the three-argument constructor, so the stored type code is copied rather
        // than derived again from the label.
        return new PhoneNumber(this.number, this.typeCode, this.label);
    }

    @Override
    public boolean equals(Object obj) {
        // Because toString() omits typeCode, two numbers with equal label and number but different
        // codes are equal and share a hash code. Labels that differ only in case are not equal.
        if(obj instanceof PhoneNumber && toString().equals(obj.toString())) {
            return true;
        }
        else {
            return false;
        }
    }

    @Override
    public int hashCode()
    {
        return toString().hashCode();
    }

    public String toString(){
        String result = "(" + label + ")";
        result += number;
        return result;
    }
}
