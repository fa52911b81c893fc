/*
 * Builds request URLs for the socket API and sends them through one shared NetClient. It can list
 * the user's sockets, post a balance request for one socket, and poll the server command that
 * request created. Every URL is the client's BASE_URL, then "/" and the user's appKey, then a
 * route. getBalance reads socket.socket_command_id, so it is useful only after a sendBalance
 * response has stored that id on the socket. One instance is shared through getInstance().
 */
package ru.dalvito.smartsocket2.Repositories;

import android.content.Context;

import org.json.JSONException;
import org.json.JSONObject;

import ru.dalvito.smartsocket2.data.CurrentUser;
import ru.dalvito.smartsocket2.data.Socket;
import ru.dalvito.smartsocket2.net.CustomResponseHandler;
import ru.dalvito.smartsocket2.net.DataManager;
import ru.dalvito.smartsocket2.net.NetClient;

public class RosettRepository {

    private final NetClient client = new NetClient();

    RosettRepository() {
    }

    public void all(CurrentUser currentUser, CustomResponseHandler responseHandler) {
        client.get(
                buildUrl(currentUser, client.QUERY_SOCKETS, null),
                null,
                responseHandler
        );
    }

    public void sendBalance(Socket socket, CurrentUser user, CustomResponseHandler responseHandler) throws JSONException {

        // The body is a one-field JSON object, e.g. socket_id 7 gives {"socket_id":7}.
        JSONObject jsonParam = new JSONObject(String.format("{\"socket_id\":%d}", socket.socket_id));
        client.postJSON(DataManager.context, buildPostUrl(user, client.QUERY_BALANCE), jsonParam.toString(), responseHandler);
    }

    public void getBalance(Socket socket, CurrentUser user, CustomResponseHandler responseHandler) {

        // Example: appKey "abc" and socket_command_id 42 give BASE_URL/abc/sockets/commands/42.
        String URL = client.BASE_URL + "/" + user.appKey + "/sockets/commands/" + socket.socket_command_id;
        client.get(
              URL ,
                null,
                responseHandler
        );
    }

    private String buildPostUrl(CurrentUser user, String request) {
        // A null user yields an empty URL instead of throwing.
        return client != null && user != null ? client.BASE_URL + "/" + user.appKey + request : "";
    }

    private String buildUrl(CurrentUser currentUser, String route, Socket socket) {

        String socketId = "";
        if(socket != null){
            socketId = "/" + socket.socket_id;
        }

        // A null socket adds no id suffix, so all() requests BASE_URL/appKey followed by
        // QUERY_SOCKETS.
        return client.BASE_URL + "/" + currentUser.appKey + route + socketId;
    }

    /**
     * The holder class is loaded on the first getInstance() call, which creates the single
     * repository then.
     */
    private static class Holder {
        private static final RosettRepository instance = new RosettRepository();
    }

    public static RosettRepository getInstance() {
        return Holder.instance;
    }
}
