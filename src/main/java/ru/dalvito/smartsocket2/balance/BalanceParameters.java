/*
 * Bundles the user, socket and result handler that one balance poll needs. The fields are public
 * and mutable, and the poller reads them on every tick, so a change takes effect on the next
 * request.
 */
package ru.dalvito.smartsocket2.balance;

import ru.dalvito.smartsocket2.Repositories.interfaces.Response;
import ru.dalvito.smartsocket2.data.CurrentUser;
import ru.dalvito.smartsocket2.data.Socket;

public class BalanceParameters {

    public CurrentUser user;
    public Socket socket;
    public Response<Balance> responseHandler;

    public BalanceParameters(CurrentUser user, Socket socket, Response<Balance> responseHandler) {
        this.user = user;
        this.socket = socket;
        this.responseHandler = responseHandler;
    }
}
