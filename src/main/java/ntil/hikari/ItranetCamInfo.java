/*
 * Holds camera records as strings, each made by joining an array's values with "<cut>" and
 * appending a final "false" field.
 */
package ntil.hikari;

import java.util.ArrayList;

public class ItranetCamInfo {

    private ArrayList<String> list;
    private boolean isInitial = false;
    /**
     * Must run before the other methods, which use the list; later calls keep the existing list.
     */
    public void initial(){
        if(isInitial == false) {
            isInitial = true;
            list = new ArrayList<String>();
        }
    }
    /**
     * For {"a","b"} this stores "a<cut>b<cut>false"; an empty array adds nothing.
     */
    public void addItem(String[] data ,boolean b){
        StringBuffer input_string = new StringBuffer ();
        if(data.length >0) {
            input_string.append (data[0]);
            for (int i = 1; i < data.length; i++) {
                input_string.append("<cut>");
                input_string.append(data[i]);
            }
            input_string.append("<cut>");
            input_string.append("false");
            list.add (input_string.toString ());
        }
    }
    public void removeAll(){
        list.clear();
    }
    public int getCount() {
        return list.size();
    }
    public ArrayList<String> getList() {return list;}
    public String getItem(int position) {
        return list.get (position);
    }
}
