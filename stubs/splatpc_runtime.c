/* Stand-in for the game's engine, the packaged libsplatpc_runtime.so: a real library for
 * System.load whose SDL_main marks the runtime healthy, as the engine does once it runs. */
#include <stdio.h>
#include <stdlib.h>

int SDL_main(int argc, char *argv[]) {
  const char *health = getenv("RBREW_QUEST_HEALTH_FILE");
  FILE *marker = health ? fopen(health, "w") : NULL;
  if (marker) fclose(marker);
  return argc > 1 ? 0 : 1;
}
