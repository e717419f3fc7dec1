#!/usr/bin/env bash
# Puts the support-library AARs' classes on the class path and makes R and the resource apk with aapt.
# Run by the build at generate-sources; $1 is the build directory.
set -e
out=$1
framework=/usr/share/android-framework-res/framework-res.apk
mkdir -p "$out/classes" "$out/aar-test-classes" "$out/generated-sources/r"
res_args=()
packages=()
for aar in "$out"/aar/*.aar; do
    dir="$out/aar-unpacked/$(basename "$aar" .aar)"
    if [ ! -d "$dir" ]; then
        mkdir -p "$dir"
        unzip -q -o "$aar" -d "$dir"
    fi
    # androidx.test (Robolectric's) is for the tests only
    case "$(basename "$aar")" in
        androidx.*) classes="$out/aar-test-classes" ;;
        *) classes="$out/classes" ;;
    esac
    if [ -f "$dir/classes.jar" ]; then
        # an umbrella AAR has an empty classes.jar: unzip exits 11
        unzip -q -o "$dir/classes.jar" -d "$classes" -x 'META-INF/*' || [ $? -eq 11 ]
    fi
    case "$(basename "$aar")" in androidx.*) continue ;; esac
    if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
        res_args+=(-S "$dir/res")
    fi
    package=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)
    [ -n "$package" ] && packages+=("$package")
done
extra=$(IFS=:; echo "${packages[*]}")
assets=()
[ -d src/main/assets ] && assets=(-A src/main/assets)
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res_args[@]}" \
    "${assets[@]}" -I "$framework" -J "$out/generated-sources/r" --extra-packages "$extra" \
    -F "$out/app.ap_"
