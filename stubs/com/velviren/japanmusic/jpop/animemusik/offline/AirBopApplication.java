// Stand-in for the AirBop push-service library's Application base class: a plain Application, no
// push registration.
package com.velviren.japanmusic.jpop.animemusik.offline;

public class AirBopApplication extends android.app.Application {
}
