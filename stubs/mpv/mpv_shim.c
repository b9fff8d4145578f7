/*
 * Stand-in for libmpv-2.dll, the Windows libmpv (0.38+) the app ships; not part of the app.
 * Built as a shared library under that name (build.sh) over Debian's libmpv (0.35): every call
 * goes on to Debian's libmpv, except that
 *  - `loadfile <path> <flags> <index> <options>` (0.38+) loses the index, the form 0.35 takes;
 *  - audio output falls back to the null driver where the machine has no sound device.
 */
#include <dlfcn.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <unistd.h>
#include <mpv/client.h>

static void *real(const char *name) {
    static void *lib;
    if (!lib) lib = dlopen("libmpv.so.2", RTLD_NOW);
    return lib ? dlsym(lib, name) : NULL;
}

/* A sound card, or a PulseAudio / PipeWire server to reach. */
static int has_sound_device(void) {
    const char *rt = getenv("XDG_RUNTIME_DIR");
    char p[512];
    if (getenv("PULSE_SERVER") || access("/dev/snd", F_OK) == 0) return 1;
    if (!rt) return 0;
    snprintf(p, sizeof p, "%s/pulse/native", rt);
    if (access(p, F_OK) == 0) return 1;
    snprintf(p, sizeof p, "%s/pipewire-0", rt);
    return access(p, F_OK) == 0;
}

int mpv_initialize(mpv_handle *ctx) {
    mpv_set_option_string(ctx, "ao", has_sound_device() ? "pipewire,pulse,alsa,jack,sdl,null" : "null");
    return ((int (*)(mpv_handle *))real("mpv_initialize"))(ctx);
}

int mpv_command(mpv_handle *ctx, const char **args) {
    const char *old[5];
    int n = 0;
    while (args[n]) n++;
    if (n == 5 && strcmp(args[0], "loadfile") == 0) {
        memcpy(old, args, 3 * sizeof *args);
        old[3] = args[4]; old[4] = NULL; args = old;
    }
    return ((int (*)(mpv_handle *, const char **))real("mpv_command"))(ctx, args);
}
