// Part of the stand-in server for the app's backend / Google / PTX / S3 (servers that can't be had).
package stubserver;

import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import static stubserver.Json.*;

/**
 * The small world the stand-in backend starts with: three passengers (alice, bob, carol) who know
 * each other a little, six taxi drivers roaming around Taipei, a few cues, a pocket, a trip, a
 * group room, one open shared order and a ride a driver offers.
 */
final class Seed {
    /** Short name -> user ID of the seeded people (the same on every start). */
    static final Map<String, String> ids = new LinkedHashMap<>();

    private Seed() {
    }

    static void plant(World w) {
        long now = w.now(), day = 86400000L;
        World.User alice = person(w, "alice", "Alice Chen", "alice@example.com", "alice123");
        alice.phoneCountry = "886";
        alice.phone = "912345678";
        alice.phoneVerified = true;
        alice.statusMessage = "Coffee first";
        World.User bob = person(w, "bob", "Bob Lin", "bob@example.com", "bob12345");
        bob.phoneCountry = "886";
        bob.phone = "922333444";
        bob.phoneVerified = true;
        World.User carol = person(w, "carol", "Carol Wu", "carol@example.com", "carol123");
        carol.facebookID = "fb-carol";

        String[][] drivers = {
                {"王志明", "Toyota", "Altis", "TDA-1201", "25.0340", "121.5645", "3"},
                {"李建國", "Toyota", "Wish", "TDB-3302", "25.0478", "121.5170", "3"},
                {"張淑芬", "Nissan", "Sentra", "TDC-5403", "25.0500", "121.5770", "3"},
                {"劉俊傑", "Ford", "Focus", "TDD-7604", "25.0526", "121.5203", "3"},
                {"陳美玲", "Toyota", "Prius", "TDE-8805", "25.0330", "121.5436", "3"},
                {"黃國華", "Honda", "CR-V", "TDF-9906", "25.0800", "121.5650", "2"}};
        int n = 0;
        for (String[] d : drivers) {
            n++;
            World.User u = w.newUser(d[0]);
            ids.put("driver" + n, u.id);
            u.photo = w.img("face-driver" + n);
            u.profileDone = true;
            u.lastOnline = now - n * 60000L;
            World.Driver dr = new World.Driver();
            dr.brand = d[1];
            dr.model = d[2];
            dr.plate = d[3];
            dr.releaseDate = "201" + (5 + n % 5);
            dr.phone = "+8869" + (10000000 + n * 1234567);
            dr.carPhoto = w.img("car-" + n);
            dr.seatNum = "CR-V".equals(d[2]) || "Wish".equals(d[2]) ? 6 : 4;
            dr.rank = n;
            dr.servicedPeople = 120 - n * 15;
            dr.servicedTotal = 800 - n * 90;
            dr.online = !"2".equals(d[6]);
            dr.skill = n % 2 == 0 ? new int[]{1, 3} : new int[]{2};
            double lat = Double.parseDouble(d[4]), lng = Double.parseDouble(d[5]), r = 0.004 + n * 0.0005;
            List<double[]> loop = new ArrayList<>();
            loop.add(new double[]{lat - r, lng - r});
            loop.add(new double[]{lat - r, lng + r});
            loop.add(new double[]{lat + r, lng + r});
            loop.add(new double[]{lat + r, lng - r});
            loop.add(new double[]{lat - r, lng - r});
            dr.roam = new World.Track(loop, w.started - n * 60000L, 6 + n, true);
            u.driver = dr;
            String[] notes = {"Very punctual", "Clean car", "Friendly and safe", "Knew a shortcut", "Great music"};
            for (int k = 0; k < 3; k++) {
                World.Rating rt = new World.Rating();
                rt.target = u.id;
                rt.reviewer = k % 2 == 0 ? alice.id : bob.id;
                rt.grade = k == 2 && n > 3 ? 4 : 5;
                rt.car = rt.grade;
                rt.service = 5;
                rt.onTime = n > 4 ? 4 : 5;
                rt.comment = notes[(n + k) % notes.length];
                rt.time = now - (k + n) * day;
                w.ratings.add(rt);
            }
        }
        World.Rating toAlice = new World.Rating();
        toAlice.target = alice.id;
        toAlice.reviewer = ids.get("driver1");
        toAlice.grade = toAlice.car = toAlice.service = toAlice.onTime = 5;
        toAlice.comment = "Pleasant passenger";
        toAlice.byDriver = true;
        toAlice.time = now - 3 * day;
        w.ratings.add(toAlice);

        w.befriend(alice.id, bob.id);
        World.of(w.requests, carol.id).add(alice.id);
        w.notify(alice.id, 2201, carol.id, carol.id, "Carol Wu", "sent you a friend request", 0);
        World.of(w.favDrivers, alice.id).add(ids.get("driver1"));

        World.Room dm = Chat.direct(w, alice.id, bob.id);
        Chat.post(w, dm, bob.id, 1, o("txt", "Lunch at Din Tai Fung on Saturday?"), null, now - 7200000);
        Chat.post(w, dm, alice.id, 1, o("txt", "Sure, 12:30 works for me"), null, now - 7000000);
        dm.read.put(alice.id, 2);
        dm.read.put(bob.id, 2);
        World.Room group = Chat.group(w, alice.id, "Weekend hikers", w.img("group-hikers"));
        group.members.add(bob.id);
        group.invited.add(carol.id);
        Chat.post(w, group, alice.id, 1, o("txt", "Elephant Mountain this Sunday, 7am at Xiangshan station"), null, now - 3600000);

        // Categories as the app shows them: 1 viewpoint, 2 restaurant, 3 activity, 4 traffic.
        World.Cue c1 = cue(w, alice.id, "din-tai-fung-xinyi", 2, "Xiaolongbao worth the queue #food #taipei", now - 2 * day);
        World.Cue c2 = cue(w, alice.id, "taipei-101", 1, "Sunset from the observatory #view", now - day);
        World.Cue c3 = cue(w, bob.id, "elephant-mountain", 3, "Morning hike, who joins? #hiking", now - 5 * 3600000L);
        c3.activityTime = now + day;
        c3.activityEndTime = now + day + 3 * 3600000L;
        c1.likes.add(bob.id);
        World.CueMsg cm = new World.CueMsg();
        cm.uid = w.id("m");
        cm.from = bob.id;
        cm.content = "Best dumplings in town!";
        cm.time = now - day;
        c1.msgs.add(cm);
        c2.view = 12;

        World.Plan pocket = new World.Plan();
        pocket.id = w.id("p");
        pocket.host = alice.id;
        pocket.title = "Taipei eats";
        pocket.places.add(Cues.place(Google.place("din-tai-fung-xinyi"), "Order the truffle dumplings"));
        pocket.places.add(Cues.place(Google.place("raohe-night-market"), ""));
        pocket.members.put(bob.id, 2);
        pocket.created = now - 3 * day;
        w.pockets.put(pocket.id, pocket);

        World.Plan trip = new World.Plan();
        trip.id = w.id("t");
        trip.host = bob.id;
        trip.title = "A day in Taipei";
        JsonObject morning = o("time", now + day, "places", a(Cues.place(Google.place("elephant-mountain"), "Start early"), Cues.place(Google.place("taipei-101"), "")));
        JsonObject evening = o("time", now + day + 8 * 3600000L, "places", a(Cues.place(Google.place("raohe-night-market"), "Pepper buns")));
        trip.schedules.add(morning);
        trip.schedules.add(evening);
        trip.members.put(alice.id, 3);
        trip.created = now - day;
        w.trips.put(trip.id, trip);

        JsonObject post = o("startAddress", o("address", "臺北車站", "address_En", "Taipei Main Station", "latlng", a(25.0478, 121.5170)),
                "endAddress", o("address", "桃園國際機場第一航廈", "address_En", "Taoyuan Airport Terminal 1", "latlng", a(25.0797, 121.2342)),
                "region", 2, "regionTag", "桃園機場", "isImmediate", false, "goTime", now + day + 3600000L, "requireSeat", 1,
                "luggage", 1, "isShare", true, "priceLimit_Lower", 900, "priceLimit_Upper", 1300, "customizedRemark", a(201, 301),
                "remark", "Flight at noon", "startRemark", "East gate 1", "carpoolSeat", 1, "carpoolLuggage", 1);
        Orders.create(w, alice.id, post);
        JsonObject ride = o("startAddress", o("address", "臺北車站", "address_En", "Taipei Main Station", "latlng", a(25.0478, 121.5170)),
                "endAddress", o("address", "臺中車站", "address_En", "Taichung Station", "latlng", a(24.1372, 120.6868)),
                "region", 101, "isImmediate", false, "goTime", now + day + 7200000L, "isShare", true, "priceLimit_Lower", 300,
                "priceLimit_Upper", 400, "remark", "Driving home to Taichung, room for three", "carpoolSeat", 3, "carpoolLuggage", 2);
        Orders.offer(w, ids.get("driver2"), ride);
    }

    private static World.User person(World w, String key, String name, String email, String password) {
        World.User u = w.newUser(name);
        ids.put(key, u.id);
        u.email = email;
        u.password = password;
        u.photo = w.img("face-" + key);
        u.wallPhoto = w.img("wall-" + key);
        u.profileDone = true;
        u.lastOnline = w.now();
        return u;
    }

    private static World.Cue cue(World w, String host, String placeID, int category, String text, long time) {
        World.Cue c = new World.Cue();
        c.id = w.id("c");
        c.host = host;
        c.category = category;
        c.content = text;
        c.created = time;
        Google.Place p = Google.place(placeID);
        c.location = o("name", p.zh, "placeID", a(p.id), "address", p.addrZh, "latlng", a(p.lat, p.lng));
        c.photos.add(w.img("cue-" + placeID));
        w.cues.put(c.id, c);
        return c;
    }
}
