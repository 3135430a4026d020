# Shared part of the stand-ins in this folder for a rooted device's helpers (su, eds-setup,
# edsmntd, losetup, mount, ntfs-3g); each sources it. $bin is where the stand-ins are; $state is
# the folder they were given ($EDS_DEVICE_DIR, else the folder they were called from). They record
# every call there (calls.log, one line per call) and keep the device's state there (mounts/,
# loops/, markers); they change nothing else on the machine. The one exception is the answer to
# fuse_init, written at the socket path the app gave (the channel the device would send).
bin=$(dirname "$(readlink -f "$0")")
state=$(cd "${EDS_DEVICE_DIR:-$(dirname "$0")}" && pwd)
export EDS_DEVICE_DIR="$state"
q="'"

record() { { printf '%s' "$*" | tr '\n' ' '; echo; } >> "$state/calls.log"; }
fail() { echo "$*" >&2; exit 1; }
need_root() { [ "$EDS_ROOT" = 1 ] || fail "Permission denied"; }
# Paths the stand-ins may change: only inside their folder.
inside() { case "$1" in "$state"/*) return 0;; esac; return 1; }
# The record of what is mounted at a directory.
mounted() { echo "$state/mounts/$(printf '%s' "$1" | tr / _)"; }
loop_record() { echo "$state/loops/$(basename "$1")"; }
# True when the text holds only single-quoted words (as the app quotes them) and plain names, so
# eval "set -- $text" only splits it.
single_quoted() { [ -z "$(printf '%s' "$1" | tr '\n' ' ' | sed "s/$q[^$q]*$q\\|\\\\$q\\|[A-Za-z0-9_./=-]//g; s/[[:space:]]//g")" ]; }
# The same for double-quoted words with \\ and \" escapes (edsmntd's commands).
double_quoted() { [ -z "$(printf '%s' "$1" | tr '\n' ' ' | sed 's/"\([^"\\]\|\\.\)*"\|[A-Za-z0-9_./=-]//g; s/[[:space:]]//g')" ]; }
# Runs a device helper as root; nothing but the stand-ins named here is run.
run_as_root() {
	name=$(basename "$1"); shift
	export EDS_ROOT=1
	case "$name" in
		eds-setup|edsmntd|losetup|mount|ntfs-3g) exec "$bin/$name" "$@";;
		id) echo "uid=0(root) gid=0(root)"; exit 0;;
	esac
	fail "$name: not a device helper"
}
