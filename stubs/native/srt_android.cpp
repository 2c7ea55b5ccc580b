// Stand-in for the app's native core, libsrt_android (not the real core): a plain model of it that
// implements every native method of SrtPlugin and BillingBridge, so that each plugin action
// reaches a result computed from its input.
//
// Sessions hold samples, each a lap number and five parameters (0 speed, 1 rpm, 2 gear, 3 x, 4 y).
// A session is the text file <internal dir>/sessions/<id>.srt: a header line "game mode modifiers",
// then a line "lap speed rpm gear x y" a sample. The same text is shared and imported. A live
// capture takes datagrams of text "lap speed rpm gear x y" on UDP port 20777.
#include <jni.h>

#include <arpa/inet.h>
#include <dirent.h>
#include <fcntl.h>
#include <netinet/in.h>
#include <sys/socket.h>
#include <sys/stat.h>
#include <unistd.h>

#include <cerrno>
#include <cstdarg>
#include <cstdio>
#include <cstdlib>
#include <cstring>
#include <fstream>
#include <map>
#include <mutex>
#include <sstream>
#include <string>
#include <vector>

namespace {

const char* const kPlugin = "com/galsanex/srt/SrtPlugin";
const char* const kBridge = "com/galsanex/srt/BillingBridge";
const char* const kParameters[] = { "speed", "rpm", "gear", "x", "y" };
const int kParameterCount = 5;
const int kCapturePort = 20777;
const float kDimmedBrightness = 0.1f;

struct Sample {
    int lap;
    double values[kParameterCount];
};

struct Session {
    std::string id, game, mode, modifiers;
    std::vector<Sample> samples;
};

std::recursive_mutex gLock;
std::string gInternalDir;
std::map<std::string, Session> gSessions;
bool gLive = false;
Session gLiveSession;
int gSocket = -1;
float gKeptBrightness = -1.0f;
jobject gImportCallback = nullptr;
jobject gExportCallback = nullptr;
std::map<int, jobject> gBillingCallbacks;
int gNextEventId = 1;
int gNextRequestId = 1;

#define LOCK std::lock_guard<std::recursive_mutex> guard(gLock)

// ---- JNI helpers ----

std::string str(JNIEnv* env, jstring s) {
    if (s == nullptr)
        return "";
    const char* chars = env->GetStringUTFChars(s, nullptr);
    std::string result(chars);
    env->ReleaseStringUTFChars(s, chars);
    return result;
}

jstring jstr(JNIEnv* env, const std::string& s) {
    return env->NewStringUTF(s.c_str());
}

jstring nullableJstr(JNIEnv* env, bool present, const std::string& s) {
    return present ? jstr(env, s) : nullptr;
}

void throwIllegalState(JNIEnv* env, const std::string& message) {
    env->ThrowNew(env->FindClass("java/lang/IllegalStateException"), message.c_str());
}

jobject callStatic(JNIEnv* env, const char* className, const char* name, const char* sig, ...) {
    jclass cls = env->FindClass(className);
    jmethodID method = env->GetStaticMethodID(cls, name, sig);
    va_list args;
    va_start(args, sig);
    jobject result = env->CallStaticObjectMethodV(cls, method, args);
    va_end(args);
    return result;
}

std::string callStaticString(JNIEnv* env, const char* name) {
    return str(env, (jstring) callStatic(env, kPlugin, name, "()Ljava/lang/String;"));
}

void callStaticVoid(JNIEnv* env, const char* className, const char* name, const char* sig, ...) {
    jclass cls = env->FindClass(className);
    jmethodID method = env->GetStaticMethodID(cls, name, sig);
    va_list args;
    va_start(args, sig);
    env->CallStaticVoidMethodV(cls, method, args);
    va_end(args);
}

void callVoid(JNIEnv* env, jobject obj, const char* name, const char* sig, ...) {
    jmethodID method = env->GetMethodID(env->GetObjectClass(obj), name, sig);
    va_list args;
    va_start(args, sig);
    env->CallVoidMethodV(obj, method, args);
    va_end(args);
}

jobject newJson(JNIEnv* env, const char* className, const std::string& text) {
    jclass cls = env->FindClass(className);
    return env->NewObject(cls, env->GetMethodID(cls, "<init>", "(Ljava/lang/String;)V"), jstr(env, text));
}

void succeed(JNIEnv* env, jobject cb) {
    callVoid(env, cb, "success", "()V");
}

void succeedWithObject(JNIEnv* env, jobject cb, const std::string& json) {
    jobject object = newJson(env, "org/json/JSONObject", json);
    if (!env->ExceptionCheck())
        callVoid(env, cb, "success", "(Lorg/json/JSONObject;)V", object);
}

void succeedWithArray(JNIEnv* env, jobject cb, const std::string& json) {
    jobject array = newJson(env, "org/json/JSONArray", json);
    if (!env->ExceptionCheck())
        callVoid(env, cb, "success", "(Lorg/json/JSONArray;)V", array);
}

void fail(JNIEnv* env, jobject cb, const std::string& message) {
    callVoid(env, cb, "error", "(Ljava/lang/String;)V", jstr(env, message));
}

// Keeps cb for a later answer, in place of the one kept before.
void hold(JNIEnv* env, jobject& slot, jobject cb) {
    LOCK;
    if (slot != nullptr)
        env->DeleteGlobalRef(slot);
    slot = cb == nullptr ? nullptr : env->NewGlobalRef(cb);
}

// Hands over the held callback, and no longer holds it.
jobject take(jobject& slot) {
    LOCK;
    jobject cb = slot;
    slot = nullptr;
    return cb;
}

// ---- JSON text ----

std::string quote(const std::string& s) {
    std::string out = "\"";
    for (char c : s) {
        switch (c) {
            case '"': out += "\\\""; break;
            case '\\': out += "\\\\"; break;
            case '\n': out += "\\n"; break;
            case '\r': out += "\\r"; break;
            case '\t': out += "\\t"; break;
            default:
                if ((unsigned char) c < 0x20) {
                    char buffer[8];
                    snprintf(buffer, sizeof buffer, "\\u%04x", c);
                    out += buffer;
                }
                else
                    out += c;
        }
    }
    return out + "\"";
}

// Appends item to a JSON list being written, after a comma unless it is the first.
void addItem(std::string& list, const std::string& item) {
    if (!list.empty() && list.back() != '[')
        list += ",";
    list += item;
}

std::string num(double value) {
    char buffer[32];
    snprintf(buffer, sizeof buffer, "%.10g", value);
    return buffer;
}

std::string parametersJson() {
    std::string out = "[";
    for (int i = 0; i < kParameterCount; ++i)
        addItem(out, "{\"id\":" + std::to_string(i) + ",\"name\":" + quote(kParameters[i]) + "}");
    return out + "]";
}

// Lap number -> sample count, in lap order.
std::map<int, int> lapCounts(const Session& session) {
    std::map<int, int> laps;
    for (const Sample& sample : session.samples)
        ++laps[sample.lap];
    return laps;
}

std::string sessionFields(const Session& session) {
    return "\"id\":" + quote(session.id) + ",\"game\":" + quote(session.game) + ",\"mode\":" + quote(session.mode)
        + ",\"modifiers\":" + quote(session.modifiers) + ",\"samples\":" + std::to_string(session.samples.size());
}

std::string lapsJson(const Session& session) {
    std::string out = "[";
    for (const auto& lap : lapCounts(session))
        addItem(out, "{\"lap\":" + std::to_string(lap.first) + ",\"samples\":" + std::to_string(lap.second) + "}");
    return out + "]";
}

std::string sessionJson(const Session& session) {
    return "{" + sessionFields(session) + ",\"laps\":" + lapsJson(session) + "}";
}

std::string sessionSummaryJson(const Session& session) {
    return "{" + sessionFields(session) + ",\"laps\":" + std::to_string(lapCounts(session).size()) + "}";
}

// ---- files ----

std::string sessionsDir() {
    return gInternalDir + "/sessions";
}

std::string sessionPath(const std::string& id) {
    return sessionsDir() + "/" + id + ".srt";
}

std::string sessionText(const Session& session) {
    std::ostringstream out;
    out << session.game << " " << session.mode << " " << session.modifiers << "\n";
    for (const Sample& sample : session.samples) {
        out << sample.lap;
        for (double value : sample.values)
            out << " " << num(value);
        out << "\n";
    }
    return out.str();
}

void storeSession(const Session& session) {
    gSessions[session.id] = session;
    std::ofstream(sessionPath(session.id)) << sessionText(session);
}

bool parseSample(const std::string& line, Sample& sample) {
    double* v = sample.values;
    return sscanf(line.c_str(), "%d %lf %lf %lf %lf %lf", &sample.lap, &v[0], &v[1], &v[2], &v[3], &v[4]) == 6;
}

// Reads a session's text; false when it has no header with a game and a mode.
bool parseSession(std::istream& in, Session& session) {
    std::string header, line;
    if (!std::getline(in, header))
        return false;
    std::istringstream fields(header);
    if (!(fields >> session.game >> session.mode))
        return false;
    fields >> session.modifiers;
    while (std::getline(in, line)) {
        Sample sample;
        if (parseSample(line, sample))
            session.samples.push_back(sample);
    }
    return true;
}

bool readText(const std::string& path, std::string& text) {
    std::ifstream in(path);
    if (!in)
        return false;
    std::ostringstream buffer;
    buffer << in.rdbuf();
    text = buffer.str();
    return true;
}

// Imports the session file at path as a new session; false with error set when it can't.
bool importSession(JNIEnv* env, const std::string& path, Session& session, std::string& error) {
    std::ifstream in(path);
    if (!in) {
        error = "Unable to read the file " + path;
        return false;
    }
    if (!parseSession(in, session)) {
        error = "Not a session file: " + path;
        return false;
    }
    session.id = callStaticString(env, "randomUUID");
    storeSession(session);
    return true;
}

void appendLog(const std::string& line) {
    if (!gInternalDir.empty())
        std::ofstream(gInternalDir + "/srt.log", std::ios::app) << line << "\n";
}

// Logs an event and, when the system property srt.analytics.url is set, posts it there.
void logEvent(JNIEnv* env, const std::string& event, const std::string& name, const std::string& details) {
    appendLog(event + "\t" + name + "\t" + details);
    jobject url = callStatic(env, "java/lang/System", "getProperty", "(Ljava/lang/String;)Ljava/lang/String;", jstr(env, "srt.analytics.url"));
    if (url == nullptr)
        return;
    std::string body = "{\"event\":" + quote(event) + ",\"name\":" + quote(name) + ",\"details\":" + quote(details)
        + ",\"device\":" + quote(callStaticString(env, "getDeviceName")) + ",\"uuid\":" + quote(callStaticString(env, "getDeviceUUID"))
        + ",\"version\":" + quote(callStaticString(env, "getAppSemanticVersion")) + "}";
    jobjectArray headers = env->NewObjectArray(2, env->FindClass("java/lang/String"), nullptr);
    env->SetObjectArrayElement(headers, 0, jstr(env, "Content-Type"));
    env->SetObjectArrayElement(headers, 1, jstr(env, "application/json"));
    int requestId = gNextRequestId++;
    callStaticVoid(env, kPlugin, "sendHTTPRequest", "(ILjava/lang/String;Ljava/lang/String;Ljava/lang/String;[Ljava/lang/String;)V",
        requestId, jstr(env, "POST"), (jstring) url, jstr(env, body), headers);
}

// ---- games ----

std::vector<std::string> supportedGames(JNIEnv* env) {
    jclass bridge = env->FindClass(kBridge);
    jobject table = env->GetStaticObjectField(bridge, env->GetStaticFieldID(bridge, "sourceId2SkuTable", "Ljava/util/List;"));
    jclass list = env->FindClass("java/util/List");
    jmethodID size = env->GetMethodID(list, "size", "()I");
    jmethodID get = env->GetMethodID(list, "get", "(I)Ljava/lang/Object;");
    jfieldID first = env->GetFieldID(env->FindClass("android/util/Pair"), "first", "Ljava/lang/Object;");
    std::vector<std::string> games;
    for (jint i = 0, n = env->CallIntMethod(table, size); i < n; ++i)
        games.push_back(str(env, (jstring) env->GetObjectField(env->CallObjectMethod(table, get, i), first)));
    return games;
}

bool isSupportedGame(JNIEnv* env, const std::string& game) {
    for (const std::string& supported : supportedGames(env))
        if (supported == game)
            return true;
    return false;
}

Session* findSession(const std::string& id) {
    auto found = gSessions.find(id);
    return found == gSessions.end() ? nullptr : &found->second;
}

void setBrightness(JNIEnv* env, float brightness) {
    callStaticVoid(env, kPlugin, "setWindowBrightness", "(F)V", brightness);
}

void keepCpuAndWifiAlive(JNIEnv* env, bool enable) {
    callStaticVoid(env, kPlugin, "keepCpuAndWifiAlive", "(Z)V", (jboolean) enable);
}

// Takes the datagrams that arrived since the last call into the live session.
void drainCapture() {
    char buffer[512];
    ssize_t length;
    while (gSocket >= 0 && (length = recv(gSocket, buffer, sizeof buffer - 1, MSG_DONTWAIT)) > 0) {
        buffer[length] = '\0';
        Sample sample;
        if (parseSample(buffer, sample))
            gLiveSession.samples.push_back(sample);
    }
}

void closeCapture() {
    if (gSocket >= 0)
        close(gSocket);
    gSocket = -1;
}

std::vector<int> ints(JNIEnv* env, jintArray array) {
    std::vector<int> values(env->GetArrayLength(array));
    env->GetIntArrayRegion(array, 0, values.size(), values.data());
    return values;
}

} // namespace

#define PLUGIN(ret, name) extern "C" JNIEXPORT ret JNICALL Java_com_galsanex_srt_SrtPlugin_##name

PLUGIN(void, init)(JNIEnv* env, jobject thiz, jobject assets, jstring internalDir, jstring externalDir, jfloat width, jfloat height) {
    LOCK;
    jmethodID progress = env->GetMethodID(env->GetObjectClass(thiz), "onInitProgress", "(Ljava/lang/String;II)V");
    gInternalDir = str(env, internalDir);
    mkdir(gInternalDir.c_str(), 0700);
    mkdir(sessionsDir().c_str(), 0700);
    env->CallVoidMethod(thiz, progress, jstr(env, "folders"), 1, 2);

    gSessions.clear();
    if (DIR* dir = opendir(sessionsDir().c_str())) {
        while (dirent* entry = readdir(dir)) {
            std::string name = entry->d_name;
            if (name.size() <= 4 || name.compare(name.size() - 4, 4, ".srt") != 0)
                continue;
            Session session;
            std::ifstream in(sessionsDir() + "/" + name);
            if (parseSession(in, session)) {
                session.id = name.substr(0, name.size() - 4);
                gSessions[session.id] = session;
            }
        }
        closedir(dir);
    }
    env->CallVoidMethod(thiz, progress, jstr(env, "sessions"), 2, 2);
    callVoid(env, thiz, "onInitCompleted", "(Z)V", JNI_TRUE);
}

PLUGIN(void, release)(JNIEnv* env, jobject thiz) {
    LOCK;
    closeCapture();
    gLive = false;
    gSessions.clear();
    hold(env, gImportCallback, nullptr);
    hold(env, gExportCallback, nullptr);
    for (auto& entry : gBillingCallbacks)
        env->DeleteGlobalRef(entry.second);
    gBillingCallbacks.clear();
}

PLUGIN(jstring, getSupportedGames)(JNIEnv* env, jobject thiz) {
    std::string out = "[";
    for (const std::string& game : supportedGames(env))
        addItem(out, quote(game));
    return jstr(env, out + "]");
}

PLUGIN(jstring, getGameStats)(JNIEnv* env, jobject thiz, jstring gameId) {
    LOCK;
    std::string game = str(env, gameId);
    size_t sessions = 0, laps = 0, samples = 0;
    for (const auto& entry : gSessions) {
        if (entry.second.game != game)
            continue;
        ++sessions;
        laps += lapCounts(entry.second).size();
        samples += entry.second.samples.size();
    }
    return jstr(env, "{\"game\":" + quote(game) + ",\"sessions\":" + std::to_string(sessions) + ",\"laps\":" + std::to_string(laps)
        + ",\"samples\":" + std::to_string(samples) + "}");
}

PLUGIN(jstring, getGameSessions)(JNIEnv* env, jobject thiz, jstring gameId) {
    LOCK;
    std::string game = str(env, gameId), out = "[";
    for (const auto& entry : gSessions)
        if (entry.second.game == game)
            addItem(out, sessionSummaryJson(entry.second));
    return jstr(env, out + "]");
}

PLUGIN(jstring, getNativeGameBundle)(JNIEnv* env, jobject thiz, jstring gameId) {
    std::string game = str(env, gameId);
    return nullableJstr(env, isSupportedGame(env, game), "{\"id\":" + quote(game) + ",\"parameters\":" + parametersJson() + "}");
}

PLUGIN(jstring, getGameSession)(JNIEnv* env, jobject thiz, jstring id) {
    LOCK;
    Session* session = findSession(str(env, id));
    return nullableJstr(env, session != nullptr, session ? sessionJson(*session) : "");
}

PLUGIN(jstring, getGameSessionLaps)(JNIEnv* env, jobject thiz, jstring id) {
    LOCK;
    Session* session = findSession(str(env, id));
    return jstr(env, session ? lapsJson(*session) : "[]");
}

PLUGIN(jstring, getTelemetryParameters)(JNIEnv* env, jobject thiz, jstring query) {
    return jstr(env, parametersJson());
}

PLUGIN(jstring, getTelemetryData)(JNIEnv* env, jobject thiz, jstring id, jint lap, jintArray parameterIds) {
    LOCK;
    Session* session = findSession(str(env, id));
    std::string out = "[";
    for (int parameter : ints(env, parameterIds)) {
        if (session == nullptr || parameter < 0 || parameter >= kParameterCount)
            continue;
        std::string values;
        for (const Sample& sample : session->samples)
            if (sample.lap == lap)
                addItem(values, num(sample.values[parameter]));
        addItem(out, "{\"id\":" + std::to_string(parameter) + ",\"name\":" + quote(kParameters[parameter])
            + ",\"values\":[" + values + "]}");
    }
    return jstr(env, out + "]");
}

PLUGIN(jstring, getStatsForParameter)(JNIEnv* env, jobject thiz, jstring id, jstring parameterId, jintArray lapIds) {
    LOCK;
    Session* session = findSession(str(env, id));
    int parameter = atoi(str(env, parameterId).c_str());
    std::string out = "[";
    for (int lap : ints(env, lapIds)) {
        if (session == nullptr || parameter < 0 || parameter >= kParameterCount)
            continue;
        double min = 0, max = 0, sum = 0;
        int count = 0;
        for (const Sample& sample : session->samples) {
            if (sample.lap != lap)
                continue;
            double value = sample.values[parameter];
            min = count == 0 || value < min ? value : min;
            max = count == 0 || value > max ? value : max;
            sum += value;
            ++count;
        }
        if (count > 0)
            addItem(out, "{\"lap\":" + std::to_string(lap) + ",\"min\":" + num(min) + ",\"max\":" + num(max)
                + ",\"mean\":" + num(sum / count) + "}");
    }
    return jstr(env, out + "]");
}

PLUGIN(void, startGameSession)(JNIEnv* env, jobject thiz, jstring game, jstring mode, jobjectArray modifiers) {
    LOCK;
    closeCapture();
    gSocket = socket(AF_INET, SOCK_DGRAM, 0);
    int reuse = 1;
    setsockopt(gSocket, SOL_SOCKET, SO_REUSEADDR, &reuse, sizeof reuse);
    sockaddr_in address = {};
    address.sin_family = AF_INET;
    address.sin_port = htons(kCapturePort);
    address.sin_addr.s_addr = htonl(INADDR_ANY);
    if (bind(gSocket, (sockaddr*) &address, sizeof address) != 0) {
        closeCapture();
        throwIllegalState(env, "Unable to listen on UDP port " + std::to_string(kCapturePort) + ": " + strerror(errno));
        return;
    }

    gLiveSession = Session();
    gLiveSession.id = callStaticString(env, "randomUUID");
    gLiveSession.game = str(env, game);
    gLiveSession.mode = str(env, mode);
    for (jsize i = 0, n = env->GetArrayLength(modifiers); i + 1 < n; i += 2)
        addItem(gLiveSession.modifiers, str(env, (jstring) env->GetObjectArrayElement(modifiers, i)) + "="
            + str(env, (jstring) env->GetObjectArrayElement(modifiers, i + 1)));
    gLive = true;

    keepCpuAndWifiAlive(env, true);
    jclass plugin = env->FindClass(kPlugin);
    gKeptBrightness = env->CallStaticFloatMethod(plugin, env->GetStaticMethodID(plugin, "getWindowBrightness", "()F"));
    setBrightness(env, kDimmedBrightness);
}

PLUGIN(jstring, tickCurrentGameSession)(JNIEnv* env, jobject thiz) {
    LOCK;
    if (!gLive)
        return nullptr;
    drainCapture();
    int lap = gLiveSession.samples.empty() ? 0 : gLiveSession.samples.back().lap;
    return jstr(env, "{\"id\":" + quote(gLiveSession.id) + ",\"lap\":" + std::to_string(lap) + ",\"samples\":"
        + std::to_string(gLiveSession.samples.size()) + "}");
}

PLUGIN(jstring, stopGameSession)(JNIEnv* env, jobject thiz) {
    LOCK;
    if (!gLive)
        return nullptr;
    drainCapture();
    closeCapture();
    gLive = false;
    storeSession(gLiveSession);
    setBrightness(env, gKeptBrightness);
    keepCpuAndWifiAlive(env, false);
    return jstr(env, sessionJson(gLiveSession));
}

PLUGIN(void, notifyTelemetryCaptureUserInteraction)(JNIEnv* env, jobject thiz) {
    LOCK;
    if (gLive)
        setBrightness(env, gKeptBrightness);
}

PLUGIN(void, deleteGameSession)(JNIEnv* env, jobject thiz, jstring id) {
    LOCK;
    std::string sessionId = str(env, id);
    gSessions.erase(sessionId);
    unlink(sessionPath(sessionId).c_str());
}

PLUGIN(void, deleteSessionLap)(JNIEnv* env, jobject thiz, jstring id, jint lap) {
    LOCK;
    Session* session = findSession(str(env, id));
    if (session == nullptr)
        return;
    std::vector<Sample> kept;
    for (const Sample& sample : session->samples)
        if (sample.lap != lap)
            kept.push_back(sample);
    session->samples = kept;
    storeSession(*session);
}

// ---- purchases ----

void invokeBilling(JNIEnv* env, jobject cb, const char* method, jstring game) {
    int eventId;
    {
        LOCK;
        eventId = gNextEventId++;
        gBillingCallbacks[eventId] = env->NewGlobalRef(cb);
    }
    callStaticVoid(env, kBridge, "invoke", "(ILjava/lang/String;Ljava/lang/String;)V", eventId, jstr(env, method), game);
}

PLUGIN(void, purchaseGame)(JNIEnv* env, jobject thiz, jstring game, jstring title, jstring description, jstring price, jfloat priceAmount, jstring currency, jobject cb) {
    invokeBilling(env, cb, "purchaseProduct", game);
}

PLUGIN(void, getGameDetails)(JNIEnv* env, jobject thiz, jstring game, jobject cb) {
    invokeBilling(env, cb, "getProductDetails", game);
}

extern "C" JNIEXPORT void JNICALL Java_com_galsanex_srt_BillingBridge_onBillingBridgeCallback(JNIEnv* env, jclass bridge, jint eventId, jboolean success, jobjectArray results) {
    jobject cb;
    {
        LOCK;
        auto found = gBillingCallbacks.find(eventId);
        if (found == gBillingCallbacks.end())
            return;
        cb = found->second;
        gBillingCallbacks.erase(found);
    }
    std::vector<std::string> values;
    for (jsize i = 0, n = env->GetArrayLength(results); i < n; ++i)
        values.push_back(str(env, (jstring) env->GetObjectArrayElement(results, i)));

    if (!success)
        fail(env, cb, values.empty() ? "" : values.back());
    else if (values.size() == 6) // product details; BillingBridge escaped the description's quotes
        succeedWithObject(env, cb, "{\"id\":" + quote(values[0]) + ",\"title\":" + quote(values[1]) + ",\"description\":\"" + values[2]
            + "\",\"price\":" + quote(values[3]) + ",\"priceAmount\":" + values[4] + ",\"currency\":" + quote(values[5]) + "}");
    else if (values.size() == 4) // purchase
        succeedWithObject(env, cb, "{\"id\":" + quote(values[0]) + ",\"orderId\":" + quote(values[1]) + ",\"payload\":" + quote(values[2])
            + ",\"signature\":" + quote(values[3]) + "}");
    else
        succeedWithObject(env, cb, "{\"id\":" + quote(values.empty() ? "" : values[0]) + "}");
    env->DeleteGlobalRef(cb);
}

PLUGIN(void, isGamePurchased)(JNIEnv* env, jobject thiz, jstring game, jobject cb) {
    jobject purchase = callStatic(env, kBridge, "getPurchase", "(Ljava/lang/String;)Lcom/android/billingclient/api/Purchase;", game);
    callVoid(env, cb, "success", "(I)V", purchase != nullptr ? 1 : 0);
}

PLUGIN(void, restoreAllGames)(JNIEnv* env, jobject thiz, jobject cb) {
    jobjectArray purchases = (jobjectArray) callStatic(env, kBridge, "getAllPurchases", "()[Lcom/android/billingclient/api/Purchase;");
    jclass list = env->FindClass("java/util/List");
    jmethodID size = env->GetMethodID(list, "size", "()I");
    jmethodID get = env->GetMethodID(list, "get", "(I)Ljava/lang/Object;");
    std::string out = "[";
    for (jsize i = 0, n = env->GetArrayLength(purchases); i < n; ++i) {
        jobject purchase = env->GetObjectArrayElement(purchases, i);
        jobject products = env->CallObjectMethod(purchase, env->GetMethodID(env->GetObjectClass(purchase), "getProducts", "()Ljava/util/List;"));
        for (jint j = 0, m = env->CallIntMethod(products, size); j < m; ++j) {
            jobject id = callStatic(env, kBridge, "sku2id", "(Ljava/lang/String;)Ljava/lang/String;", env->CallObjectMethod(products, get, j));
            if (id != nullptr)
                addItem(out, quote(str(env, (jstring) id)));
        }
    }
    succeedWithArray(env, cb, out + "]");
}

// ---- track ----

PLUGIN(jboolean, hasTrackData)(JNIEnv* env, jobject thiz, jstring game, jstring id) {
    LOCK;
    Session* session = findSession(str(env, id));
    return session != nullptr && !session->samples.empty();
}

PLUGIN(jstring, getTrackData)(JNIEnv* env, jobject thiz, jstring game, jstring id) {
    LOCK;
    Session* session = findSession(str(env, id));
    if (session == nullptr || session->samples.empty())
        return nullptr;
    std::string x, y;
    for (const Sample& sample : session->samples) {
        addItem(x, num(sample.values[3]));
        addItem(y, num(sample.values[4]));
    }
    return jstr(env, "{\"id\":" + quote(session->id) + ",\"x\":[" + x + "],\"y\":[" + y + "]}");
}

// ---- files, import and export ----

PLUGIN(jstring, readFile)(JNIEnv* env, jobject thiz, jstring name) {
    std::string text;
    bool found = readText(gInternalDir + "/" + str(env, name), text);
    return nullableJstr(env, found, text);
}

PLUGIN(void, writeFile)(JNIEnv* env, jobject thiz, jstring name, jstring data) {
    std::ofstream(gInternalDir + "/" + str(env, name)) << str(env, data);
}

void answerImport(JNIEnv* env, jobject cb, const std::string& path) {
    LOCK;
    Session session;
    std::string error;
    if (importSession(env, path, session, error))
        succeedWithObject(env, cb, sessionJson(session));
    else
        fail(env, cb, error);
}

PLUGIN(void, importGameSession)(JNIEnv* env, jobject thiz, jstring path, jobject cb) {
    std::string filePath = str(env, path);
    if (!filePath.empty()) {
        answerImport(env, cb, filePath);
        return;
    }
    hold(env, gImportCallback, cb);
    callStaticVoid(env, kPlugin, "importFile", "()V");
}

PLUGIN(void, onImportFileCompleted)(JNIEnv* env, jobject thiz, jstring filename) {
    jobject cb = take(gImportCallback);
    if (cb == nullptr)
        return;
    if (filename == nullptr)
        fail(env, cb, "No file was imported.");
    else
        answerImport(env, cb, str(env, filename));
    env->DeleteGlobalRef(cb);
}

PLUGIN(void, importGameSessionFromFilename)(JNIEnv* env, jobject thiz, jstring filename) {
    Session session;
    std::string error;
    bool imported;
    {
        LOCK;
        imported = importSession(env, str(env, filename), session, error);
    }
    if (imported)
        callVoid(env, thiz, "onSuccessImportGameSessionFromOutside", "(Ljava/lang/String;)V", jstr(env, session.id));
    else
        callVoid(env, thiz, "onFailureImportGameSessionFromOutside", "(Ljava/lang/String;)V", jstr(env, error));
}

void exportFile(JNIEnv* env, jobject cb, const std::string& path) {
    hold(env, gExportCallback, cb);
    callStaticVoid(env, kPlugin, "exportFile", "(Ljava/lang/String;)V", jstr(env, path));
}

PLUGIN(void, shareGameSession)(JNIEnv* env, jobject thiz, jstring path, jstring appId, jobject cb) {
    exportFile(env, cb, str(env, path));
}

PLUGIN(void, exportGameSessionAsCSV)(JNIEnv* env, jobject thiz, jstring id, jobject cb) {
    std::string csv;
    {
        LOCK;
        Session* session = findSession(str(env, id));
        if (session == nullptr) {
            fail(env, cb, "Unknown session " + str(env, id));
            return;
        }
        csv = "lap";
        for (const char* parameter : kParameters)
            csv += std::string(",") + parameter;
        csv += "\n";
        for (const Sample& sample : session->samples) {
            csv += std::to_string(sample.lap);
            for (double value : sample.values)
                csv += "," + num(value);
            csv += "\n";
        }
    }
    jclass plugin = env->FindClass(kPlugin);
    jobject context = env->GetStaticObjectField(plugin, env->GetStaticFieldID(plugin, "sAppContext", "Landroid/content/Context;"));
    jobject cacheDir = env->CallObjectMethod(context, env->GetMethodID(env->GetObjectClass(context), "getCacheDir", "()Ljava/io/File;"));
    jstring cachePath = (jstring) env->CallObjectMethod(cacheDir, env->GetMethodID(env->GetObjectClass(cacheDir), "getAbsolutePath", "()Ljava/lang/String;"));
    std::string path = str(env, cachePath) + "/" + str(env, id) + ".csv";
    std::ofstream(path) << csv;
    exportFile(env, cb, path);
}

PLUGIN(void, onExportFileCompleted)(JNIEnv* env, jobject thiz, jboolean success) {
    jobject cb = take(gExportCallback);
    if (cb == nullptr)
        return;
    if (success)
        succeed(env, cb);
    else
        fail(env, cb, "The file was not exported.");
    env->DeleteGlobalRef(cb);
}

// ---- logs, rating and device ----

PLUGIN(void, logScreenView)(JNIEnv* env, jobject thiz, jstring screenName, jstring params) {
    LOCK;
    logEvent(env, "screen_view", str(env, screenName), str(env, params));
}

PLUGIN(void, logError)(JNIEnv* env, jobject thiz, jstring label, jstring description) {
    LOCK;
    logEvent(env, "error", str(env, label), str(env, description));
}

PLUGIN(void, onHTTPRequestComplete)(JNIEnv* env, jclass plugin, jint requestId, jint statusCode, jstring body) {
    LOCK;
    appendLog("http\t" + std::to_string(requestId) + "\t" + std::to_string(statusCode));
}

PLUGIN(void, onHTTPRequestError)(JNIEnv* env, jclass plugin, jint requestId, jstring message) {
    LOCK;
    appendLog("http\t" + std::to_string(requestId) + "\terror: " + str(env, message));
}

const char* const kRatingKey = "ratingRequestedVersion";

PLUGIN(jboolean, shouldRequestRating)(JNIEnv* env, jobject thiz) {
    jstring asked = (jstring) callStatic(env, "com/galsanex/srt/KeyValueStore", "get", "(Ljava/lang/String;Ljava/lang/String;)Ljava/lang/String;",
        jstr(env, kRatingKey), jstr(env, ""));
    return str(env, asked) != callStaticString(env, "getAppSemanticVersion");
}

PLUGIN(void, markRatingRequest)(JNIEnv* env, jobject thiz) {
    callStaticVoid(env, "com/galsanex/srt/KeyValueStore", "set", "(Ljava/lang/String;Ljava/lang/String;)V",
        jstr(env, kRatingKey), jstr(env, callStaticString(env, "getAppSemanticVersion")));
}

PLUGIN(void, getHostPreferredAddressesForCapturing)(JNIEnv* env, jobject thiz, jobject cb) {
    jstring address = (jstring) callStatic(env, kPlugin, "getWifiIpAddress", "()Ljava/lang/String;");
    succeedWithArray(env, cb, address == nullptr ? "[]" : "[" + quote(str(env, address)) + "]");
}

PLUGIN(jstring, getPreferredLanguage_1native)(JNIEnv* env, jobject thiz) {
    return jstr(env, callStaticString(env, "getPreferredLanguage"));
}

PLUGIN(jstring, getRatingSubmissionURL_1native)(JNIEnv* env, jobject thiz) {
    return jstr(env, callStaticString(env, "getRatingSubmissionURL"));
}

PLUGIN(jstring, getAppVersion)(JNIEnv* env, jobject thiz) {
    return jstr(env, callStaticString(env, "getAppSemanticVersion") + " (" + callStaticString(env, "getAppRevisionNumber") + ", "
        + callStaticString(env, "getAppRevisionCode") + ")");
}
