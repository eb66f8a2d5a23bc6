/* Services of the access server stand-in (see AccessServer). */
package standin.server;

class UserServices {

    static void register(AccessServer server) {
    }
}
