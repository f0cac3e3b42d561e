#!/bin/sh
# Rebuilds the placeholder GIFs in gifs/ served by server.py: each is 64x64, 2 frames per
# second, alternating between two solid colours (one second each), looping forever.
set -e
cd "$(dirname "$0")"
mkdir -p gifs

make_gif() { # name colour1 colour2
    ffmpeg -v error -y \
        -f lavfi -i "color=c=$2:s=64x64:d=1:r=2" \
        -f lavfi -i "color=c=$3:s=64x64:d=1:r=2" \
        -filter_complex "[0:v][1:v]concat=n=2:v=1,split[a][b];[a]palettegen=max_colors=4:reserve_transparent=0[p];[b][p]paletteuse=dither=none" \
        -loop 0 "gifs/$1.gif"
}

make_gif cat orange black
make_gif dog brown white
make_gif happy-cat yellow orange
make_gif sunset red purple
