/* Services of the access server stand-in (see AccessServer). */
package standin.server;

class LockServices {

    static void register(AccessServer server) {
    }
}
