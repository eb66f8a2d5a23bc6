/* Services of the access server stand-in (see AccessServer). */
package standin.server;

class AdminServices {

    static void register(AccessServer server) {
    }
}
