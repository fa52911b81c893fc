/*
 * Keeps the socket category the UI currently shows and maps each category to the matching socket
 * list from SocketsService. The category starts as all, and only setCurrentCategory changes it.
 * Each lookup returns a fresh array built from SocketsService's cached list.
 */
package ru.dalvito.smartsocket2.Services;

import ru.dalvito.smartsocket2.data.Socket;

public class CategoriesService {

    private static class Holder {
        public static CategoriesService instance= new CategoriesService();
    }

    public static CategoriesService getInstance(){
        return CategoriesService.Holder.instance;
    }

    /**
     * Defaults to all, so before any selection the current-category query returns every socket.
     */
    private Category currentCategory = Category.all;

    public void setCurrentCategory(Category category){
        this.currentCategory = category;
    }

    public Category getCurrentCategory(){
        return this.currentCategory;
    }

    /**
     * A null category makes the enum switch throw NullPointerException. Each of the three values
     * fills res, so no valid category returns null.
     */
    public Socket[] getSocketsFor(Category category){
        Socket [] res = null;
        switch (category){
            case all:
                res = SocketsService.getInstance().getAll();
                break;
            case master:
                res = SocketsService.getInstance().getAllMaster();
                break;
            case slave:
                res = SocketsService.getInstance().getAllSlave();
                break;
        }
        return res;
    }

    public Socket[] getSocketsForCurrentCategory(){
        return getSocketsFor(getCurrentCategory());
    }

    public enum Category {all, master, slave}

}
