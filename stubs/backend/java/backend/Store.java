package backend;

import com.google.gson.FieldNamingPolicy;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.IOException;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The in-memory state of the stand-in backend, loaded from data.json. Field names are camelCase
 * here and snake_case in the file (Gson LOWER_CASE_WITH_UNDERSCORES). All access goes through
 * Backend, which holds the lock.
 */
final class Store {

    static final Gson FILE_GSON = new GsonBuilder()
            .setFieldNamingPolicy(FieldNamingPolicy.LOWER_CASE_WITH_UNDERSCORES)
            .create();

    static Store load(String path) throws IOException {
        try (Reader r = Files.newBufferedReader(Paths.get(path), StandardCharsets.UTF_8)) {
            Store s = FILE_GSON.fromJson(r, Store.class);
            if (s == null) throw new IOException("empty data file: " + path);
            if (s.settings == null) s.settings = new Settings();
            return s;
        }
    }

    Settings settings = new Settings();
    List<Driver> drivers = new ArrayList<>();
    List<Car> cars = new ArrayList<>();
    List<QueueEntry> queue = new ArrayList<>();
    List<LoadRequest> loadRequests = new ArrayList<>();
    List<History> history = new ArrayList<>();
    List<Poll> polls = new ArrayList<>();
    List<TodayOrder> ordersToday = new ArrayList<>();
    List<ContainerRequest> containers = new ArrayList<>();
    List<Document> documents = new ArrayList<>();
    List<Complaint> complaints = new ArrayList<>();
    List<Nationality> nationalities = new ArrayList<>();
    List<Visa> visas = new ArrayList<>();
    List<PermitOption> permitOptions = new ArrayList<>();
    List<Permit> permits = new ArrayList<>();
    List<VehicleActivity> vehicleActivities = new ArrayList<>();
    List<Livestock> livestock = new ArrayList<>();
    List<LivestockOrder> livestockOrders = new ArrayList<>();
    List<Mobarrad> mobarrad = new ArrayList<>();
    List<Inquiry> inquiries = new ArrayList<>();
    List<Notification> notifications = new ArrayList<>();
    List<ChangeRequest> changeRequests = new ArrayList<>();
    List<ExtraLoad> extraLoads = new ArrayList<>();

    /** Uploaded files (visa and complaint images), by name under /files/. Not in data.json. */
    transient Map<String, byte[]> uploads = new LinkedHashMap<>();
    transient int seq = 5000;

    static final class Settings {
        int minVersionCode = 29;
        String updateMessage = "";
        List<String> officeNumbers = new ArrayList<>();
        List<String> agencyNumbers = new ArrayList<>();
        List<String> instructions = new ArrayList<>();
        List<String> queueInstructions = new ArrayList<>();
        Map<String, String> activityNames = new LinkedHashMap<>();
        Map<String, String> patternActivities = new LinkedHashMap<>();
        List<Price> containerPrices = new ArrayList<>();
        String licenseNotes = "";
        String licenseNotes2 = "";
        String livestockNotes = "";
        String livestockNotes2 = "";
    }

    static final class Price {
        String from, to, size, price;
    }

    static final class Driver {
        String uid, nationalId, password, name, customToken, sessid, sessionName, currentCar;
        String pushToken = "", mobile = "", mobile2 = "", licenceNumber = "", nationality = "";
        boolean uploadVisa, allowMobarrad, haveActivaty, livestockOpenForm, forceLogout;
        List<String> cars = new ArrayList<>();
    }

    static final class Car {
        String id, headNumber, regstNum, activity;
        String ownerName = "", status = "", endDate = "", manufacturingYear = "", weight = "", usedPrespection = "";
        String halfNumber = "", halfOwnerName = "", halfStatus = "", halfEndDate = "", halfManufacturingYear = "",
                halfWeight = "", halfActivity = "";
    }

    static final class QueueEntry {
        String pid, uid, carHeadNumber, date, postponedDate, coordinates, mac, finalConfirmedAt;
        int order;
        boolean finalConfirmEnabled, finalConfirmed, canCancel, allowedHours;
    }

    static final class LoadRequest {
        String pid, nid, uid, carHeadNumber, body, confirm, postponedDate;
        int pidStatus;
    }

    static final class History {
        String pid, uid, body, created;
    }

    static final class Poll {
        int id;
        String text;
        boolean active;
        Map<String, String> answers = new LinkedHashMap<>();
    }

    static final class TodayOrder {
        String pid, uid, company, goods, loadingPlace, destination, phone, confirmedAt;
        boolean confirmed;
    }

    static final class ContainerRequest {
        String id, company, from, to, containerType, count, date, acceptedBy, phone, notes;
    }

    static final class Document {
        String docNumber, uid, carHeadNumber, carHalfNumber, companyName, docCreatedDate, docProccessId,
                driverName, goodDescription;
    }

    static final class Complaint {
        String id, uid, carHeadNumber, docNumber, notes, phone, name, imageName, image, date, status;
        List<Comment> comments = new ArrayList<>();
    }

    static final class Comment {
        String author, text, date;
    }

    static final class Nationality {
        String key, value;
    }

    static final class Visa {
        String id, uid, nationalityId, startDate, endDate, image, imageName, created;
    }

    static final class PermitOption {
        int id;
        String vallue;
    }

    static final class Permit {
        String id, uid, carHeadNumber, status, created, expiry;
        int optionId;
    }

    static final class VehicleActivity {
        String id, uid, carHeadNumber, activityId, status, created;
    }

    static final class Livestock {
        String uid, carHeadNumber, carHalfNumber, nn, phone, created, status;
    }

    static final class LivestockOrder {
        String pid, oid, source, destination, heads, date, confirmedBy, phone;
    }

    static final class Mobarrad {
        String nid, uid, title, number, countryName, notes, date, link, confirmedAt;
        boolean confirmed;
    }

    static final class Inquiry {
        String nid, uid, title, body, date, status, answer;
    }

    static final class Notification {
        String nid, uid, type, title, body, date, image;
        List<String> attachments = new ArrayList<>();
    }

    static final class ChangeRequest {
        String id, uid, type, value, created, status;
    }

    static final class ExtraLoad {
        String id, uid, carHeadNumber, phone, location, type, coordinates, mac, created;
    }

    // ---- look-ups -------------------------------------------------------------------------

    Driver driverByUid(String uid) {
        if (uid == null) return null;
        for (Driver d : drivers) if (uid.equals(d.uid)) return d;
        return null;
    }

    Driver driverByNationalId(String nid) {
        if (nid == null) return null;
        for (Driver d : drivers) if (nid.equals(d.nationalId)) return d;
        return null;
    }

    Car car(String head) {
        if (head == null) return null;
        for (Car c : cars) if (head.equals(c.headNumber)) return c;
        return null;
    }

    String activityName(String id) {
        String n = id == null ? null : settings.activityNames.get(id);
        return n == null ? "" : n;
    }

    String nextId() {
        return String.valueOf(++seq);
    }
}
