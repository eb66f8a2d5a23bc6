/* Services of the access server stand-in (see AccessServer). */
package standin.server;

class AuthServices {

    static void register(AccessServer server) {
    }
}
