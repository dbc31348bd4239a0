// The project's network library (ly.network): the outcome of a server command.
package ly.network.entities;

import org.json.JSONObject;

public class Response {
    public String status;
    public String comment;
    public String string;
    public String redirect;
    public JSONObject result;

    public Response() {
    }
}
