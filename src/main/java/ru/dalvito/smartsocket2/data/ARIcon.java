/*
 * Pairs an icon resource id with a selection flag, initially false.
 */
package ru.dalvito.smartsocket2.data;

public class ARIcon {
  
    public int resID = 0;
    public boolean choosen = false;
    
    public ARIcon(int id) {
        resID = id;
    }
    
}
