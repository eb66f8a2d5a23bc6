/* Services of the access server stand-in (see AccessServer). */
package standin.server;

class KeyServices {

    static void register(AccessServer server) {
    }
}
