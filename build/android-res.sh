#!/usr/bin/env bash
# Android part of the Maven build (generate-sources): puts the classes of every unpacked AAR where the
# compiler and Robolectric see them, builds R and the resource table with Debian's aapt, and writes
# the config Robolectric reads for the app's manifest, resources and assets.
# Usage: bash build/android-res.sh <build directory>
set -euo pipefail
root=$(cd "$(dirname "$0")/.." && pwd)
out=$1
aars=$out/aars-unpacked
classes=$out/classes
gen=$out/generated-sources/aapt
mkdir -p "$classes" "$gen"

# Maven copied each AAR under $out/aars in repository layout, so equal file names of different groups stay apart.
while IFS= read -r aar; do
	dir=$aars/${aar#"$out/aars/"}
	if [ ! -d "$dir" ] || [ "$aar" -nt "$dir" ]; then
		rm -rf "$dir"
		mkdir -p "$dir"
		unzip -qo "$aar" -d "$dir"
	fi
done < <(find "$out/aars" -name '*.aar')

res_args=()
packages=()
while IFS= read -r dir; do
	for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
		if [ -f "$jar" ]; then
			unzip -qo "$jar" -d "$classes" -x 'META-INF/*' 2>/dev/null || [ $? -eq 11 ]
		fi
	done
	if [ -d "$dir/res" ]; then
		res_args+=(-S "$dir/res")
	fi
	if [ -s "$dir/R.txt" ]; then
		packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
	fi
done < <(find "$aars" -name AndroidManifest.xml -printf '%h\n' | sort)

extra=$(printf '%s\n' "${packages[@]}" | sort -u | paste -sd: -)
aapt package -f -m --auto-add-overlay \
	-M "$root/src/main/AndroidManifest.xml" \
	-S "$root/src/main/res" "${res_args[@]}" \
	-A "$root/src/main/assets" \
	-I /usr/share/android-framework-res/framework-res.apk \
	-J "$gen" -F "$out/resources.ap_" \
	--extra-packages "$extra"

config=$out/test-classes/com/android/tools
mkdir -p "$config"
cat > "$config/test_config.properties" <<PROPS
android_merged_manifest=$root/src/main/AndroidManifest.xml
android_resource_apk=$out/resources.ap_
android_merged_assets=$root/src/main/assets
android_custom_package=ru.velsarix.karaoke
PROPS
