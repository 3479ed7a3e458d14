/*
 * Part of the backend stand-in (see Backend): registers the function modules that it holds, one
 * group of them a class.
 */
package kwbackend;

class Functions {

  static void register(Backend backend) {
    StartFunctions.register(backend);
    AuthoringFunctions.register(backend);
    ContentFunctions.register(backend);
    SearchFunctions.register(backend);
  }
}
